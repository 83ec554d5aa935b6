/*
 * Builds a widget layout entirely in code as SeasonTable keyframes, then loads it into the
 * caller's table through that table's own binary format. generate creates one span. When spanIndex
 * is non-negative, it fills one band with a background, three groups of weather readouts spaced
 * 0.19 apart vertically and three overlay keyframes, and writes that span; a negative spanIndex
 * writes only the header. The bytes are read back into season with readHeader or readSpans.
 * createLayer, createSimpleLayer and addOffsetColumns each add keyframes with a single key time of
 * 0, so every element keeps one fixed position.
 */
package com.drarevio.liveweather;

import com.drarevio.season.DayDescriptor;
import com.drarevio.season.FloatCopier;
import com.drarevio.season.SeasonTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Builds the hard-coded widget layout and loads it into a SeasonTable.
 */
public final class WeatherLayoutBuilder {

    /**
     * Adds a sprite 50 high that matches only DataValid equal to 1. That field is not shifted by
     * any group, so every group's copy follows the same value.
     */
    private static DayDescriptor createSimpleLayer(SeasonTable.Band sb, float[] offset, int image, int width) {
        DayDescriptor s = sb.addKeyframe();
        s.setSprite(image, width, 50);
        s.setField(WidgetFields.Field.DataValid.ordinal());
        s.setValue(1);
        float[] zero = new float[]{0.0f};
        s.setKeyTimes(zero);
        float[] v = new float[1];
        float[] sp = new float[1];
        // The single x value and the zero time go to copyFirstElements, which fills v and sp for
        // setXKeys; y follows the same pattern.
        FloatCopier.copyFirstElements(new float[]{offset[0]}, zero, v, sp);
        s.setXKeys(v, sp);
        float[] v2 = new float[1];
        float[] sp2 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[1]}, zero, v2, sp2);
        s.setYKeys(v2, sp2);
        s.setDepth(-99.0f);
        return s;
    }

    /**
     * Adds one keyframe bound to field. Equal minValue and maxValue
     * set one exact value. Otherwise the limits are stored one step outside the requested range,
     * so 302..399 becomes lower 301 and upper 400.
     */
    private static DayDescriptor createLayer(SeasonTable.Band sb, float[] offset, int image, int width, int height, int minValue, int maxValue, int field) {
        DayDescriptor s = sb.addKeyframe();
        s.setSprite(image, width, height);
        s.setField(field);
        if (minValue == maxValue) {
            s.setValue(minValue);
        } else {
            s.setLowerLimit(minValue - 1);
            s.setUpperLimit(maxValue + 1);
        }
        // Only the current values of offset[0] and offset[1] go into new arrays, so callers can
        // reuse and change one offset array between calls.
        float[] zero = new float[]{0.0f};
        s.setKeyTimes(zero);
        float[] v = new float[1];
        float[] sp = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[0]}, zero, v, sp);
        s.setXKeys(v, sp);
        float[] v2 = new float[1];
        float[] sp2 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[1]}, zero, v2, sp2);
        s.setYKeys(v2, sp2);
        s.setDepth(-99.0f);
        return s;
    }

    /**
     * Returns a Selection whose variant is always 999 and whose iconIndex is a random value from
     * 10 to 14; season receives either the header (spanIndex < 0) or the built band (spanIndex >=
     * 0).
     */
    static WeatherRenderer.Selection generate(Random random, SeasonTable season, int spanIndex) {
        WeatherRenderer.Selection result = new WeatherRenderer.Selection();
        result.variant = 999;
        result.iconIndex = random.nextInt(5) + 10;

        SeasonTable table = new SeasonTable();
        SeasonTable.Span span = table.addSpan();

        if (spanIndex >= 0) {
            SeasonTable.Band band = span.addBand();

            // Background keyframe: repeated, aspect corrected and with noise, on layer -1 and at
            // depth -100, one step behind the -99 readouts.
            DayDescriptor s = band.addKeyframe();
            s.setSprite(110, 200, 200);
            s.setRepeat();
            s.setLayer(-1);
            s.setAspectCorrected();
            s.enableNoise();
            float[] zero = new float[]{0.0f};
            s.setKeyTimes(zero);
            float[] v = new float[1];
            float[] sp = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.0f}, zero, v, sp);
            s.setXKeys(v, sp);
            float[] v2 = new float[1];
            float[] sp2 = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.0f}, zero, v2, sp2);
            s.setYKeys(v2, sp2);
            s.setDepth(-100.0f);

            float[] offset = new float[]{0.0f, 0.0f};

            // Each pass builds one group. Its y values follow base - 0.19 * layerSet, so a base of
            // 0.18 gives 0.18, -0.01 and -0.2 for groups 0, 1 and 2.
            for (int layerSet = 0; layerSet < 3; layerSet++) {
                offset[0] = -0.05f;
                offset[1] = (180.0f - 190.0f * layerSet) / 1000.0f;
                // Group fields are the base ordinal plus 100 per group, for example Temp in group
                // 2 is Temp.ordinal() + 200, so one sprite set serves three sets of values.
                int tempLayer = WidgetFields.Field.Temp.ordinal() + layerSet * 100;
                int tempDigit1 = WidgetFields.Field.Temp1.ordinal() + layerSet * 100;
                int tempTens = WidgetFields.Field.Temp10.ordinal() + layerSet * 100;
                int tempHundreds = WidgetFields.Field.Temp100.ordinal() + layerSet * 100;
                addOffsetColumns(band, offset, tempLayer, tempDigit1, tempTens, tempHundreds);

                offset[0] = 0.04f;
                offset[1] = (180.0f - 190.0f * layerSet) / 1000.0f;
                // Sprite 114 sits at 0.04, just past the temperature units column at -0.05 + 0.06
                // = 0.01.
                createSimpleLayer(band, offset, 114, 30);

                offset[0] = -0.22f;
                offset[1] = (155.0f - 190.0f * layerSet) / 1000.0f;
                // Fifteen condition keyframes share one spot and differ only in their sprite and
                // in the exact value or range of the group's CondIdClassified they match. The
                // listed ranges do not overlap, and 200..299 is stored as limits 199 and 300.
                createLayer(band, offset, 134, 100, 100, 300, 300, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 133, 100, 100, 301, 301, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 124, 100, 100, 302, 399, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 132, 100, 100, 500, 500, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 131, 100, 100, 501, 501, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 125, 100, 100, 502, 599, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 136, 100, 100, 600, 600, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 135, 100, 100, 601, 601, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 127, 100, 100, 602, 699, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 120, 100, 100, 800, 800, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 126, 100, 100, 200, 299, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 128, 100, 100, 700, 799, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 121, 100, 100, 801, 801, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 122, 100, 100, 802, 802, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);
                createLayer(band, offset, 123, 100, 100, 803, 804, WidgetFields.Field.CondIdClassified.ordinal() + layerSet * 100);

                offset[0] = 0.19f;
                offset[1] = (230.0f - 190.0f * layerSet) / 1000.0f;
                // Day-of-week sprites run from 140 to 153. Values 7 to 13 pass 60 instead of 90 as
                // the width argument.
                for (int day = 0; day < 7; day++) {
                    createLayer(band, offset, 140 + day, 90, 50, day, day, layerSet * 100 + WidgetFields.Field.DayOfWeek.ordinal());
                }
                for (int day = 7; day < 14; day++) {
                    createLayer(band, offset, 140 + day, 60, 50, day, day, layerSet * 100 + WidgetFields.Field.DayOfWeek.ordinal());
                }

                // offset[1] keeps the day-of-week y. Date elements 0, 1, 3 and 4 get digit sprites
                // 100..109 matched on exact values, and elements 2 and 5 are left to the separator
                // loop.
                offset[0] = -0.01f;
                int[] dateLayers = new int[]{
                        WidgetFields.Field.DateEl0.ordinal() + layerSet * 100,
                        WidgetFields.Field.DateEl1.ordinal() + layerSet * 100,
                        WidgetFields.Field.DateEl2.ordinal() + layerSet * 100,
                        WidgetFields.Field.DateEl3.ordinal() + layerSet * 100,
                        WidgetFields.Field.DateEl4.ordinal() + layerSet * 100,
                        WidgetFields.Field.DateEl5.ordinal() + layerSet * 100};
                for (int field = 0; field < 6; field++) {
                    if (field == 2 || field == 5) continue;
                    for (int glyph = 0; glyph < 10; glyph++) {
                        DayDescriptor s2 = band.addKeyframe();
                        s2.setSprite(100 + glyph, 30, 50);
                        s2.setField(dateLayers[field]);
                        s2.setValue(glyph);
                        float[] z2 = new float[]{0.0f};
                        s2.setKeyTimes(z2);
                        // x moves 0.03 per element, starting 0.03 left of offset[0]: with
                        // offset[0] = -0.01, element 0 sits at -0.04 and element 4 at 0.08.
                        float px = offset[0] + (30 * field - 30) / 1000.0f;
                        float[] v3 = new float[1];
                        float[] sp3 = new float[1];
                        FloatCopier.copyFirstElements(new float[]{px}, z2, v3, sp3);
                        s2.setXKeys(v3, sp3);
                        float py = offset[1];
                        float[] v4 = new float[1];
                        float[] sp4 = new float[1];
                        FloatCopier.copyFirstElements(new float[]{py}, z2, v4, sp4);
                        s2.setYKeys(v4, sp4);
                        s2.setDepth(-99.0f);
                    }
                }
                // Elements 2 and 5 each get two keyframes: value 10 shows sprite 113 and value 11
                // shows sprite 112. They follow the same x rule as the digits, so element 5 sits
                // at 0.11.
                for (int sep = 0; sep < 2; sep++) {
                    for (int dateField : new int[]{2, 5}) {
                        DayDescriptor s3 = band.addKeyframe();
                        s3.setSprite(sep == 0 ? 113 : 112, 30, 50);
                        s3.setField(dateLayers[dateField]);
                        s3.setValue(sep == 0 ? 10 : 11);
                        float[] z3 = new float[]{0.0f};
                        s3.setKeyTimes(z3);
                        float px = offset[0] + (30 * dateField - 30) / 1000.0f;
                        float[] v5 = new float[1];
                        float[] sp5 = new float[1];
                        FloatCopier.copyFirstElements(new float[]{px}, z3, v5, sp5);
                        s3.setXKeys(v5, sp5);
                        float py = offset[1];
                        float[] v6 = new float[1];
                        float[] sp6 = new float[1];
                        FloatCopier.copyFirstElements(new float[]{py}, z3, v6, sp6);
                        s3.setYKeys(v6, sp6);
                        s3.setDepth(-99.0f);
                    }
                }

                // Daytime y is set relative to the date row. Values 0..5 use wide sprites 160..165
                // at +0.004, and values 6..8 use narrower sprites 176..178 a further 0.06 lower;
                // for group 0 these are 0.234 and 0.174.
                offset[0] = -0.18f;
                offset[1] += 0.004f;
                for (int icon = 0; icon < 6; icon++) {
                    createLayer(band, offset, 160 + icon, 175, 50, icon, icon, layerSet * 100 + WidgetFields.Field.Daytime.ordinal());
                }
                offset[0] = -0.1f;
                offset[1] -= 0.06f;
                for (int icon = 0; icon < 3; icon++) {
                    createLayer(band, offset, 176 + icon, 80, 50, icon + 6, icon + 6, WidgetFields.Field.Daytime.ordinal() + layerSet * 100);
                }

                // Depth -99.2 here, -99.1 for the wind arrow and -99 for the rest give the
                // overlapping elements at this spot a fixed order.
                offset[0] = 0.13f;
                offset[1] = (130.0f - 190.0f * layerSet) / 1000.0f;
                createSimpleLayer(band, offset, 130, 100).setDepth(-99.2f);

                offset[0] = 0.24f;
                // The wind arrow matches the unshifted DataValid field like the simple layers,
                // while setTurnIndex ties its rotation to the group's WindDir field; its rotation
                // keys are a single zero entry.
                DayDescriptor windArrow = createLayer(band, offset, 137, 50, 50, 1, 1, WidgetFields.Field.DataValid.ordinal());
                windArrow.setDepth(-99.1f);
                windArrow.setTurnIndex(WidgetFields.Field.WindDir.ordinal() + layerSet * 100);
                windArrow.setDegreeStep();
                windArrow.setTurnStep();
                windArrow.clearTurnOffset();
                float[] w1 = new float[1];
                float[] w2 = new float[1];
                FloatCopier.copyFirstElements(new float[]{0.0f}, new float[]{0.0f}, w1, w2);
                windArrow.setRotationKeys(w1, w2);

                // Second readout line of the group, at 0.13 - 0.19 * layerSet: sprite 129 at x
                // -0.1, followed by the cloudiness digits.
                offset[0] = -0.1f;
                offset[1] = (130.0f - 190.0f * layerSet) / 1000.0f;
                createSimpleLayer(band, offset, 129, 100);

                offset[0] = -0.05f;
                int cloudLayer = WidgetFields.Field.Cloudiness.ordinal() + layerSet * 100;
                int cloud1 = WidgetFields.Field.Cloudiness1.ordinal() + layerSet * 100;
                int cloud10 = WidgetFields.Field.Cloudiness10.ordinal() + layerSet * 100;
                int cloud100 = WidgetFields.Field.Cloudiness100.ordinal() + layerSet * 100;
                // Cloudiness columns land at -0.05 for hundreds, -0.02 for tens and 0.01 for
                // units, with sprite 115 after them at 0.04.
                addOffsetColumns(band, offset, cloudLayer, cloud1, cloud10, cloud100);

                offset[0] = 0.04f;
                createSimpleLayer(band, offset, 115, 30);

                // y returns to the temperature line. The wind-speed digits start at 0.17, so units
                // land at 0.23 and sprite 116 follows at 0.27.
                offset[0] = 0.13f;
                offset[1] = (180.0f - 190.0f * layerSet) / 1000.0f;
                createSimpleLayer(band, offset, 130, 100).setDepth(-99.2f);
                offset[0] = 0.17f;
                int windLayer = WidgetFields.Field.WindSpeed.ordinal() + layerSet * 100;
                int wind1 = WidgetFields.Field.WindSpeed1.ordinal() + layerSet * 100;
                int wind10 = WidgetFields.Field.WindSpeed10.ordinal() + layerSet * 100;
                int wind100 = WidgetFields.Field.WindSpeed100.ordinal() + layerSet * 100;
                addOffsetColumns(band, offset, windLayer, wind1, wind10, wind100);
                offset[0] = 0.27f;
                createSimpleLayer(band, offset, 116, 30);
            }

            // Three overlay keyframes on layer 1 are added once, outside the group loop, on
            // unshifted fields. DataValid 0 shows sprite 33 at y 0.15, and UpdateRequired 1 shows
            // sprite 34 at y -0.125. Scalable 1 shows sprite 31 at the centre, with depth -3
            // instead of -4.
            DayDescriptor noData = band.addKeyframe();
            noData.setSprite(33, 100, 100);
            noData.setLayer(1);
            noData.setField(WidgetFields.Field.DataValid.ordinal());
            noData.setValue(0);
            float[] z4 = new float[]{0.0f};
            noData.setKeyTimes(z4);
            float[] v7 = new float[1];
            float[] sp7 = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.0f}, z4, v7, sp7);
            noData.setXKeys(v7, sp7);
            float[] v8 = new float[1];
            float[] sp8 = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.15f}, z4, v8, sp8);
            noData.setYKeys(v8, sp8);
            noData.setDepth(-4.0f);

            DayDescriptor updateRequired = band.addKeyframe();
            updateRequired.setSprite(34, 140, 130);
            updateRequired.setLayer(1);
            updateRequired.setField(WidgetFields.Field.UpdateRequired.ordinal());
            updateRequired.setValue(1);
            float[] z5 = new float[]{0.0f};
            updateRequired.setKeyTimes(z5);
            float[] v9 = new float[1];
            float[] sp9 = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.0f}, z5, v9, sp9);
            updateRequired.setXKeys(v9, sp9);
            float[] v10 = new float[1];
            float[] sp10 = new float[1];
            FloatCopier.copyFirstElements(new float[]{-0.125f}, z5, v10, sp10);
            updateRequired.setYKeys(v10, sp10);
            updateRequired.setDepth(-4.0f);

            DayDescriptor scalable = band.addKeyframe();
            scalable.setSprite(31, 100, 100);
            scalable.setLayer(1);
            scalable.setField(WidgetFields.Field.Scalable.ordinal());
            scalable.setValue(1);
            float[] z6 = new float[]{0.0f};
            scalable.setKeyTimes(z6);
            float[] v11 = new float[1];
            float[] sp11 = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.0f}, z6, v11, sp11);
            scalable.setXKeys(v11, sp11);
            float[] v12 = new float[1];
            float[] sp12 = new float[1];
            FloatCopier.copyFirstElements(new float[]{0.0f}, z6, v12, sp12);
            scalable.setYKeys(v12, sp12);
            scalable.setDepth(-3.0f);
        }

        // Round trip through bytes: the built table is written in the format season reads, so
        // season is filled through its normal read path.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(output);
            // With a negative spanIndex only the header is written, and the table's single span
            // has no bands because the layout block was skipped.
            if (spanIndex < 0) {
                table.writeHeader(stream);
            } else {
                table.writeSpan(stream, spanIndex);
            }
            // Closing the DataOutputStream flushes it before toByteArray takes the buffer.
            stream.close();
            output.close();

            ByteArrayInputStream inputBuffer = new ByteArrayInputStream(output.toByteArray());
            DataInputStream input = new DataInputStream(inputBuffer);
            // The reading call must match the writing call: a header goes with readHeader and a
            // span with readSpans.
            if (spanIndex < 0) {
                season.readHeader(input);
            } else {
                season.readSpans(input);
            }
            inputBuffer.close();
            input.close();
        } catch (IOException e) {
            // ignore
        }

        // Returned even after an IOException, which is ignored; season then holds whatever the
        // read got through before the failure.
        return result;
    }

    /**
     * Places a number of up to three digits plus a minus sign, using sprites 100 + i for values
     * 0..9. unitsField digits go at offset[0] + 0.06, tensField at + 0.03 and hundredsField at + 0.0,
     * one 0.03 column each. Callers pass the units, tens and hundreds fields in that order.
     */
    private static void addOffsetColumns(SeasonTable.Band sb, float[] offset, int valueField, int unitsField, int tensField, int hundredsField) {
        // Keyframes are added in this order: units, tens, first sign, hundreds, then the other two
        // signs. Each digit field picks one of its ten sprites by exact value, while the sign
        // position depends on the whole value in valueField.
        for (int i = 0; i < 10; i++) {
            DayDescriptor s = sb.addKeyframe();
            s.setSprite(100 + i, 30, 50);
            s.setField(unitsField);
            s.setValue(i);
            float[] zero = new float[]{0.0f};
            s.setKeyTimes(zero);
            float[] v = new float[1];
            float[] sp = new float[1];
            FloatCopier.copyFirstElements(new float[]{offset[0] + 0.06f}, zero, v, sp);
            s.setXKeys(v, sp);
            float[] v2 = new float[1];
            float[] sp2 = new float[1];
            FloatCopier.copyFirstElements(new float[]{offset[1]}, zero, v2, sp2);
            s.setYKeys(v2, sp2);
            s.setDepth(-99.0f);
        }
        for (int i = 0; i < 10; i++) {
            DayDescriptor s = sb.addKeyframe();
            s.setSprite(100 + i, 30, 50);
            s.setField(tensField);
            s.setValue(i);
            float[] zero = new float[]{0.0f};
            s.setKeyTimes(zero);
            float[] v = new float[1];
            float[] sp = new float[1];
            FloatCopier.copyFirstElements(new float[]{offset[0] + 0.03f}, zero, v, sp);
            s.setXKeys(v, sp);
            float[] v2 = new float[1];
            float[] sp2 = new float[1];
            FloatCopier.copyFirstElements(new float[]{offset[1]}, zero, v2, sp2);
            s.setYKeys(v2, sp2);
            s.setDepth(-99.0f);
        }
        // Three sign keyframes on valueField use limits (-10, 0), (-100, -9) and (-1000, -99).
        // Each wider range moves the sign 0.03 further left, from offset[0] + 0.03 down to
        // offset[0] - 0.03.
        DayDescriptor center = sb.addKeyframe();
        center.setSprite(111, 30, 50);
        center.setField(valueField);
        center.setUpperLimit(0);
        center.setLowerLimit(-10);
        float[] z1 = new float[]{0.0f};
        center.setKeyTimes(z1);
        float[] v3 = new float[1];
        float[] sp3 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[0] + 0.03f}, z1, v3, sp3);
        center.setXKeys(v3, sp3);
        float[] v4 = new float[1];
        float[] sp4 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[1]}, z1, v4, sp4);
        center.setYKeys(v4, sp4);
        center.setDepth(-99.0f);

        for (int i = 0; i < 10; i++) {
            DayDescriptor s = sb.addKeyframe();
            s.setSprite(100 + i, 30, 50);
            s.setField(hundredsField);
            s.setValue(i);
            float[] zero = new float[]{0.0f};
            s.setKeyTimes(zero);
            float[] v = new float[1];
            float[] sp = new float[1];
            FloatCopier.copyFirstElements(new float[]{offset[0] + 0.0f}, zero, v, sp);
            s.setXKeys(v, sp);
            float[] v2 = new float[1];
            float[] sp2 = new float[1];
            FloatCopier.copyFirstElements(new float[]{offset[1]}, zero, v2, sp2);
            s.setYKeys(v2, sp2);
            s.setDepth(-99.0f);
        }
        // Reading the limits as exclusive, as in createLayer's convention, the three signs cover
        // -9..-1, -99..-10 and -999..-100. Example: -42 with offset[0] = -0.05 puts the sign at
        // -0.05, the tens 4 at -0.02 and the units 2 at 0.01.
        DayDescriptor center2 = sb.addKeyframe();
        center2.setSprite(111, 30, 50);
        center2.setField(valueField);
        center2.setUpperLimit(-9);
        center2.setLowerLimit(-100);
        float[] z2 = new float[]{0.0f};
        center2.setKeyTimes(z2);
        float[] v5 = new float[1];
        float[] sp5 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[0] + 0.0f}, z2, v5, sp5);
        center2.setXKeys(v5, sp5);
        float[] v6 = new float[1];
        float[] sp6 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[1]}, z2, v6, sp6);
        center2.setYKeys(v6, sp6);
        center2.setDepth(-99.0f);
        DayDescriptor farLeft = sb.addKeyframe();
        farLeft.setSprite(111, 30, 50);
        farLeft.setField(valueField);
        farLeft.setUpperLimit(-99);
        farLeft.setLowerLimit(-1000);
        float[] z3 = new float[]{0.0f};
        farLeft.setKeyTimes(z3);
        float[] v7 = new float[1];
        float[] sp7 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[0] - 0.03f}, z3, v7, sp7);
        farLeft.setXKeys(v7, sp7);
        float[] v8 = new float[1];
        float[] sp8 = new float[1];
        FloatCopier.copyFirstElements(new float[]{offset[1]}, z3, v8, sp8);
        farLeft.setYKeys(v8, sp8);
        farLeft.setDepth(-99.0f);
    }
}
