/*
 * Lists the raw resource ids of the sprite art as public static fields named "img" plus a number,
 * so code holding only the number can find the id by reflection on the field name. Each field
 * copies one R.raw id, so the files sit under res/raw and are read as raw data rather than as
 * drawables.
 */
package com.drarevio.liveweather;

/**
 * Resource ids of the sprite art, looked up by name ("img" + N) through reflection by SpriteBuilder,
 * so both classes are public.
 */
public final class ResourceIds {
    /**
     * The field names are the lookup keys, so renaming a field hides that image from a lookup by
     * name. A new image needs a field named the same way here as well as its file under res/raw.
     */
    public static final class DrawableIds {
        /**
         * Each value is whatever id the resource build assigns to the raw file of the same name.
         */
        public static final int img31 = R.raw.img31;
        public static final int img33 = R.raw.img33;
        public static final int img34 = R.raw.img34;
        public static final int img100 = R.raw.img100;
        public static final int img101 = R.raw.img101;
        public static final int img102 = R.raw.img102;
        public static final int img103 = R.raw.img103;
        public static final int img104 = R.raw.img104;
        public static final int img105 = R.raw.img105;
        public static final int img106 = R.raw.img106;
        public static final int img107 = R.raw.img107;
        public static final int img108 = R.raw.img108;
        public static final int img109 = R.raw.img109;
        public static final int img110 = R.raw.img110;
        public static final int img111 = R.raw.img111;
        public static final int img112 = R.raw.img112;
        public static final int img113 = R.raw.img113;
        public static final int img114 = R.raw.img114;
        public static final int img115 = R.raw.img115;
        public static final int img116 = R.raw.img116;
        /**
         * Numbers 117 to 119 have no field, so a lookup of those names finds nothing here. The
         * same holds at the other gaps, such as 32, 138 and 139, 154 to 159, and 166 to 175.
         */
        public static final int img120 = R.raw.img120;
        public static final int img121 = R.raw.img121;
        public static final int img122 = R.raw.img122;
        public static final int img123 = R.raw.img123;
        public static final int img124 = R.raw.img124;
        public static final int img125 = R.raw.img125;
        public static final int img126 = R.raw.img126;
        public static final int img127 = R.raw.img127;
        public static final int img128 = R.raw.img128;
        public static final int img129 = R.raw.img129;
        public static final int img130 = R.raw.img130;
        public static final int img131 = R.raw.img131;
        public static final int img132 = R.raw.img132;
        public static final int img133 = R.raw.img133;
        public static final int img134 = R.raw.img134;
        public static final int img135 = R.raw.img135;
        public static final int img136 = R.raw.img136;
        public static final int img137 = R.raw.img137;
        public static final int img140 = R.raw.img140;
        public static final int img141 = R.raw.img141;
        public static final int img142 = R.raw.img142;
        public static final int img143 = R.raw.img143;
        public static final int img144 = R.raw.img144;
        public static final int img145 = R.raw.img145;
        public static final int img146 = R.raw.img146;
        public static final int img147 = R.raw.img147;
        public static final int img148 = R.raw.img148;
        public static final int img149 = R.raw.img149;
        public static final int img150 = R.raw.img150;
        public static final int img151 = R.raw.img151;
        public static final int img152 = R.raw.img152;
        public static final int img153 = R.raw.img153;
        public static final int img160 = R.raw.img160;
        public static final int img161 = R.raw.img161;
        public static final int img162 = R.raw.img162;
        public static final int img163 = R.raw.img163;
        public static final int img164 = R.raw.img164;
        public static final int img165 = R.raw.img165;
        /**
         * The list ends at img178; higher numbers have no field.
         */
        public static final int img176 = R.raw.img176;
        public static final int img177 = R.raw.img177;
        public static final int img178 = R.raw.img178;
    }
}
