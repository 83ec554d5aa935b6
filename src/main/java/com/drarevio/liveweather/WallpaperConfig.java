/*
 * A lazily created singleton that loads a raw resource and registers itself with the
 * ResourceLoader base under a fixed sequence of decoded names. It exposes device facts (Android
 * id, model, manufacturer, app version, storage size, screen size), mostly as UTF-8 byte arrays.
 * It reads up to eight colour values from an encrypted file in the theme directory. It also builds
 * a list of ids that saveIds stores and isColorMissing later reads back under the same cache key.
 */
package com.drarevio.liveweather;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.drarevio.utils.BuildFlags;
import com.drarevio.utils.MathUtils;
import com.drarevio.bytecode.CharsetUtil;
import com.drarevio.utils.crypto.AesDecryptor;
import com.drarevio.utils.crypto.BitmapStore;
import com.drarevio.utils.crypto.ResourceLoader;
import com.drarevio.utils.crypto.StringDecoder;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.wallpaper.FileTextReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class WallpaperConfig extends ResourceLoader
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static  WallpaperConfig instance = null;

    public String deviceId = "";

    /**
     * Name of the private app directory passed to getDir in readColors.
     */
    public String themeDir = "";
    public int orientation = 0;

    /**
     * names is read by getNameAt; ids stays null until getNameAt(0) creates it.
     */
    public ArrayList<String> names = null;
    public ArrayList<Integer> ids = null;

    private WallpaperConfig()
    {
        loadResource(R.raw.sfu);

        register(this, StringDecoder.decode(new byte[] {}, 9));
        register(this, StringDecoder.decode(new byte[] {}, -2));
        register(this, StringDecoder.decode(new byte[] {}, 5));
        register(this, StringDecoder.decode(new byte[] {}, 12));
        register(this, StringDecoder.decode(new byte[] {}, 8));
        register(this, StringDecoder.decode(new byte[] {}, -1));
        register(this, StringDecoder.decode(new byte[] {}, -7));
        register(this, StringDecoder.decode(new byte[] {}, 2));
        register(this, StringDecoder.decode(new byte[] {}, 20));
        register(this, StringDecoder.decode(new byte[] {}, -11));
        register(this, StringDecoder.decode(new byte[] {}, -31));
        register(this, StringDecoder.decode(new byte[] {}, 4));
        register(this, StringDecoder.decode(new byte[] {}, -6));
        register(this, StringDecoder.decode(new byte[] {}, -9));
        register(this, StringDecoder.decode(new byte[] {}, 13));
        register(this, StringDecoder.decode(new byte[] {}, -7));
    }

    public static WallpaperConfig getInstance()
    {
        if (instance == null) {
            instance = new WallpaperConfig();
        }

        return instance;
    }

    public final byte[] getAndroidIdBytes()
    {
        // Uses the platform default charset, while the other byte getters use UTF-8.
        return BuildFlags.getAndroidId(AppContextHolder.context).getBytes();
    }

    public final byte[] getModelBytes()
    {
        return BuildFlags.getModel().getBytes(CharsetUtil.utf8Charset());
    }

    public final byte[] getManufacturerBytes()
    {
        return BuildFlags.getManufacturer().getBytes(CharsetUtil.utf8Charset());
    }

    /**
     * On API 18 and later the total bytes come directly from getTotalBytes. Older releases
     * multiply block count by block size; since b is a long, the product is computed in 64 bits.
     * For example, 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, or 8,000,000 KB.
     */
    public final long getTotalStorageKb()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long res = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            res = stat.getTotalBytes() / 1024L;
        } else {
            long b = stat.getBlockSize();
            res = stat.getBlockCount() * b / 1024L;
        }

        return res;
    }

    public final int getScreenWidth()
    {
        return MathUtils.getScreenWidth();
    }

    public final int getScreenHeight()
    {
        return MathUtils.getScreenHeight();
    }

    public final byte[] getAppVersionBytes()
    {
        return BuildFlags.getAppVersion(AppContextHolder.context).getBytes(CharsetUtil.utf8Charset());
    }

    /**
     * Encodes the decimal text, not the binary value: 42 becomes the two bytes of "42".
     */
    public final byte[] intToBytes(int value)
    {
        return String.valueOf(value).getBytes(CharsetUtil.utf8Charset());
    }

    public final byte[] longToBytes(long value)
    {
        return String.valueOf(value).getBytes(CharsetUtil.utf8Charset());
    }

    public final void setDeviceId(String id)
    {
        deviceId = id;
    }

    public final void setOrientation(int rotation)
    {
        orientation = rotation;
    }

    /**
     * Returns 0 when the value is 1 or appears among the stored entries, and 1 otherwise. The int
     * is widened to long for each comparison. The stored entries are the ids written by saveIds
     * under the same key.
     */
    public final byte isColorMissing(int color)
    {
        int isMissing = 1;

        if (color == 1) {
            isMissing = 0;
        } else {
            BitmapStore.StoreData data = new BitmapStore.StoreData();

            BitmapStore.loadCacheData(AppContextHolder.context,  SfsText.getInstance().lookupText(75), data);
            for (int i = 0; i < data.timestamps.length; ++i) {
                if (data.timestamps[i] == color) {
                    isMissing = 0;
                    break;
                }
            }
        }

        return (byte) isMissing;
    }

    /**
     * Decrypts the file in the theme directory and splits its text. Each token is parsed with
     * Integer.decode, which accepts decimal, 0x or # hex, and leading-zero octal, so "0xFF0000"
     * gives 16711680. Only the first eight tokens are kept, and unfilled slots stay 0. A malformed
     * token throws NumberFormatException to the caller.
     */
    public final int[] readColors() throws IOException
    {
        int[] colors = new int[8];

        File themePath = AppContextHolder.context.getDir(themeDir, Context.MODE_PRIVATE);
        // The suffix is appended straight onto the directory path, so any separator has to come
        // from the suffix text.
        byte[] cfg = AesDecryptor.decryptPayload(FileTextReader.readFile(themePath +  SfsText.getInstance().lookupText(34)));
        String[] data = new String(cfg, CharsetUtil.utf8Charset()).split( SfsText.getInstance().lookupText(35));
        for (int i = 0; i < data.length; ++i) {
            if (i == colors.length) {
                break;
            }

            colors[i] = Integer.decode(data[i]).intValue();
        }

        return colors;
    }

    /**
     * Calling with position 0 starts a fresh id list, so a pass over the names must begin at 0
     * before addId is used. Returns null when names is unset or pos is out of range.
     */
    public final String getNameAt(int pos)
    {
        String name = null;

        if (pos == 0) {
            ids = new ArrayList<Integer>();
        }

        if ((names != null) && (names.size() > pos)) {
            name = names.get(pos);
        }

        return name;
    }

    public final void addId(int id)
    {
        // Needs ids to exist, which happens only after getNameAt(0).
        ids.add(id);
    }

    public final void saveIds()
    {
        BitmapStore.StoreData data = new BitmapStore.StoreData();

        // Each Integer is widened into a long slot, in list order, before the array is saved under
        // the key isColorMissing reads.
        data.timestamps = new long[ids.size()];
        for (int i = 0; i < data.timestamps.length; ++i) {
            data.timestamps[i] = ids.get(i);
        }

        BitmapStore.saveCacheData(AppContextHolder.context,  SfsText.getInstance().lookupText(75),  data);
    }
}
