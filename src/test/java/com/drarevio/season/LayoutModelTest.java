/*
 * Builds the app's built-in wallpaper layout through WeatherLayoutBuilder.generate with a fixed
 * seed, turns its keyframes into an animation, and drives a SpriteBuilder frame by frame with a
 * TrackedIntMap of widget values, as the weather renderer does. Each frame checks that every digit
 * sprite is shown exactly when its field holds that digit. The test then reads the
 * PointLightFactory commands of shown sprites to check positions, the minus-sign column, the wind
 * arrow's rotation and the no-data overlay. Values are keyed by field ordinal plus 100 per day
 * row, and the application context is set for the build and cleared after each test.
 */
package com.drarevio.season;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.drarevio.liveweather.ResourceIds;
import com.drarevio.liveweather.WeatherLayoutBuilder;
import com.drarevio.liveweather.WidgetFields.Field;
import com.drarevio.render.scene.DrawCommand;
import com.drarevio.render.scene.PointLightFactory;
import com.drarevio.render.scene.RenderScene;
import com.drarevio.render.scene.SceneNode;
import com.drarevio.utils.ui.AppContextHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
public class LayoutModelTest {

    private Animation animation;
    private SpriteBuilder sprites;
    private final TrackedIntMap values = new TrackedIntMap();
    private final ArrayList<DrawCommand> commands = new ArrayList<>();

    private static int key(Field field, int set) {
        // The three day rows share the field list, 100 apart; e.g. a field of ordinal 5 in row 2
        // is key 205.
        return field.ordinal() + set * 100;
    }

    /** One frame as WeatherRenderer runs it: update the sprites, then forget the changed keys. */
    private void frame() {
        commands.clear();
        sprites.update(0.016, commands, values);
        // Clearing the changed keys after update means the next frame sees only the keys put
        // since.
        values.changedKeys.clear();
        // A digit sprite 100+i is shown exactly when its field holds i.
        for (DayEntry e : animation.entries) {
            int image = e.descriptor.image;
            if (image >= 100 && image <= 109) {
                // Shown must equal whether the bound field holds the sprite's digit; e.g. img107
                // shows only while its field holds 7.
                assertEquals("img" + image + " on key " + e.getFieldIndex(),
                        values.getValue(e.getFieldIndex()) == image - 100, e.shown);
            }
        }
    }

    /** The last transform this frame gave a shown sprite with this image bound to this key. */
    private PointLightFactory drawn(int image, int key) throws Exception {
        // spriteMap is private, so it is read by reflection to map entry indices to scene nodes.
        java.lang.reflect.Field map = SpriteBuilder.class.getDeclaredField("spriteMap");
        map.setAccessible(true);
        SparseArray<SceneNode> nodes = ((SpriteMap) map.get(sprites)).sprites;
        PointLightFactory found = null;
        for (DayEntry e : animation.entries) {
            // A sprite matches if the key is its field index or its turn index, which the wind
            // arrow uses.
            if (e.shown && e.descriptor.image == image && (e.getFieldIndex() == key || e.getTurnIndex() == key)) {
                for (DrawCommand c : commands) {
                    // Commands name nodes, so the node at this entry's index ties a command back
                    // to the sprite; the last match wins.
                    if (c instanceof PointLightFactory && ((PointLightFactory) c).node == nodes.get(e.index)) {
                        found = (PointLightFactory) c;
                    }
                }
            }
        }
        return found;
    }

    private int shownCount(int image, int key) {
        int count = 0;
        for (DayEntry e : animation.entries) {
            if (e.shown && e.descriptor.image == image && e.getFieldIndex() == key) count++;
        }
        return count;
    }

    @After
    public void clearContext() {
        AppContextHolder.context = null;
    }

    @Test
    public void builtInLayoutDrawsTheWidgetValues() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        SeasonTable season = new SeasonTable();
        Method generate = WeatherLayoutBuilder.class.getDeclaredMethod("generate", Random.class, SeasonTable.class, int.class);
        generate.setAccessible(true);
        // Seed 3 and row 0 fix the layout, which the keyframe count below pins at 568.
        generate.invoke(null, new Random(3), season, 0);
        DayDescriptor[] keyframes = season.bandAt(0, new SeasonTable.Cursor()).getKeyframes();
        assertEquals(568, keyframes.length);
        DayEntry[] entries = new DayEntry[keyframes.length];
        for (int i = 0; i < entries.length; i++) entries[i] = new DayEntry(i, keyframes[i]);
        animation = new Animation(entries);
        animation.reset(12);
        sprites = new SpriteBuilder(new RenderScene(), ResourceIds.DrawableIds.class);
        // Loading queues the sprites' creation commands into the same list each frame later
        // refills.
        sprites.loadAnimation(animation, "", 999, commands);

        // No data yet: every slot hidden, as WeatherRenderer.resetUniforms leaves them.
        for (Field field : Field.values()) {
            // -1 in every slot of all three rows hides every sprite bound to a value.
            for (int set = 0; set < 3; set++) values.put(key(field, set), -1);
        }
        values.put(key(Field.DataValid, 0), 0);
        values.put(key(Field.UpdateRequired, 0), 0);
        values.put(key(Field.Scalable, 0), 0);
        frame();
        int dataValid = key(Field.DataValid, 0);
        assertEquals(1, shownCount(33, dataValid));
        assertEquals(0, shownCount(137, dataValid));
        // The background has field index -1, which no key here uses; it sits at z -100 scaled to
        // the 1080x1920 screen.
        PointLightFactory background = drawn(110, -1);
        assertEquals(-100, background.position[2], 1e-4);
        assertEquals(1080, background.scale[0], 0.01);
        assertEquals(1920, background.scale[1], 0.01);

        // Data arrives: -7, 104 and -12 degrees in the three day rows.
        values.put(dataValid, 1);
        // Each row is {value, units, tens, hundreds}, with -1 hiding a column: -7 uses units only,
        // 104 all three, -12 units and tens.
        int[][] temps = {{-7, 7, -1, -1}, {104, 4, 0, 1}, {-12, 2, 1, -1}};
        for (int set = 0; set < 3; set++) {
            values.put(key(Field.Temp, set), temps[set][0]);
            values.put(key(Field.Temp1, set), temps[set][1]);
            values.put(key(Field.Temp10, set), temps[set][2]);
            values.put(key(Field.Temp100, set), temps[set][3]);
        }
        values.put(key(Field.WindDir, 0), 90);
        values.put(key(Field.WindDir, 1), -1000);
        frame();
        assertEquals(0, shownCount(33, dataValid));
        // One wind arrow per row appears once the data is valid.
        assertEquals(3, shownCount(137, dataValid));

        // Units, tens and hundreds columns lie 0.06, 0.03 and 0 right of the row's -0.05.
        assertEquals(0.01 * 1920, drawn(107, key(Field.Temp1, 0)).position[0], 1);
        assertEquals(0.01 * 1920, drawn(104, key(Field.Temp1, 1)).position[0], 1);
        assertEquals(-0.02 * 1920, drawn(100, key(Field.Temp10, 1)).position[0], 1);
        assertEquals(-0.05 * 1920, drawn(101, key(Field.Temp100, 1)).position[0], 1);
        // The minus sign takes the first free column, and a positive value has none.
        assertEquals(-0.02 * 1920, drawn(111, key(Field.Temp, 0)).position[0], 1);
        assertEquals(0, shownCount(111, key(Field.Temp, 1)));
        assertEquals(-0.05 * 1920, drawn(111, key(Field.Temp, 2)).position[0], 1);

        // The wind arrow turns with WindDir: 90 degrees is -pi/2 about z; -1000 clamps to 0.
        PointLightFactory arrow = drawn(137, key(Field.WindDir, 0));
        assertEquals(-99.1, arrow.position[2], 1e-4);
        assertTrue(arrow.hasRotation);
        // A turn of -pi/2 about z is the quaternion (0, 0, -sin(pi/4), cos(pi/4)), so only z and w
        // are checked.
        assertEquals(-Math.sin(Math.PI / 4), arrow.rotation.values[2], 1e-6);
        assertEquals(Math.cos(Math.PI / 4), arrow.rotation.values[3], 1e-6);
        values.put(key(Field.WindDir, 0), -1000);
        frame();
        arrow = drawn(137, key(Field.WindDir, 0));
        // Clamped to 0 degrees, the rotation is the identity quaternion: z 0, w 1.
        assertEquals(0, arrow.rotation.values[2], 1e-6);
        assertEquals(1, arrow.rotation.values[3], 1e-6);

        // Data lost again: the "no data" overlay returns and the arrows go.
        values.put(dataValid, 0);
        // Only DataValid goes back to 0; the temperature fields keep their values, yet the arrows
        // and digits must still hide.
        frame();
        assertEquals(1, shownCount(33, dataValid));
        assertEquals(0, shownCount(137, dataValid));
    }
}
