package com.drarevio.liveweather;

import com.drarevio.utils.crypto.ResourceLoader;
import com.drarevio.utils.crypto.StringDecoder;

/**
 * Loads and decodes text strings from the "sfs" resource file.
 */
public final class SfsText extends ResourceLoader {
    private static SfsText instance = null;
    private String text;

    private SfsText() {
        loadResource(R.raw.sfs);
        register(this, StringDecoder.decode(new byte[]{92, 92, 94}, 3));
    }

    public static SfsText getInstance() {
        if (instance == null) {
            instance = new SfsText();
        }
        return instance;
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * text is cleared first, so an id for which run supplies nothing returns an empty string
     * rather than the previous result. Synchronizing on instance requires getInstance to have been
     * called.
     */
    public final String lookupText(int resId) {
        synchronized (instance) {
            text = "";
            run(resId);
            return text;
        }
    }
}
