/*
 * Mutable settings for one day entry: sprite image and size, layer, depth, key times with
 * per-segment linear coefficients for position, scale and rotation, optional visibility bytes,
 * index, factor, min and max groups for shifts, scales and turn, value limits and noise. Each
 * setter changes one group and returns this, so calls chain. DayEntry reads the protected fields
 * directly through their shared package.
 */
package com.drarevio.season;

public class DayDescriptor {
    
    /**
     * Unspecified has ordinal 0 and Rect5x5_r_c has ordinal 1 + 5r + c, so Rect5x5_1_0 is 6.
     */
    public enum Kind {
        Unspecified, Rect5x5_0_0, Rect5x5_0_1, Rect5x5_0_2, Rect5x5_0_3, Rect5x5_0_4,
        Rect5x5_1_0, Rect5x5_1_1, Rect5x5_1_2, Rect5x5_1_3, Rect5x5_1_4,
        Rect5x5_2_0, Rect5x5_2_1, Rect5x5_2_2, Rect5x5_2_3, Rect5x5_2_4,
        Rect5x5_3_0, Rect5x5_3_1, Rect5x5_3_2, Rect5x5_3_3, Rect5x5_3_4,
        Rect5x5_4_0, Rect5x5_4_1, Rect5x5_4_2, Rect5x5_4_3, Rect5x5_4_4,
    }
    
    protected boolean snapToPixel = false;
    protected int image = -1;
    protected int width = 1, height = 1;
    protected Kind kind = Kind.Unspecified;    
    protected boolean rgb565 = false;
	protected float density = 1;
    /**
     * Key times in cycle order. DayEntry takes the last as the cycle length and treats more than
     * one as multi-stop, and its constructor reads the length, so this must be set before an entry
     * is built.
     */
    protected float[] stops = null;
    /**
     * One byte per segment; a positive byte means visible.
     */
    protected byte[] visibility =  null;
    protected boolean unlit = false;
    protected boolean masked = false;
    protected float depth = 0f;
    /**
     * For segment s the value is values[s] * progress + offsets[s], with progress measured from
     * the start of the cycle, not of the segment. A one-element values array gives the constant
     * values[0].
     */
    protected float[] xValues = null, xOffsets = null;
    protected float[] yValues = null, yOffsets = null;
    protected float[] scaleXValues = null, scaleXOffsets = null;
    protected float[] scaleYValues = null, scaleYOffsets = null;
    protected float[] rotationValues = null, rotationOffsets = null;
    /**
     * An index of -1 means the entry is not linked; the has checks in DayEntry test for zero or
     * above.
     */
    protected int xShiftIndex = -1;
    protected float xShiftFactor = 1f, xShiftMin = 0f, xShiftMax = 0f;
    protected int yShiftIndex = -1;
    protected float yShiftFactor = 1f, yShiftMin = 0f, yShiftMax = 0f;
    protected int widthScaleIndex = -1;
    protected float widthScaleFactor = 1f, widthScaleMin = 0f, widthScaleMax = 0f;
    protected int heightScaleIndex = -1;
    protected float heightScaleFactor = 1f, heightScaleMin = 0f, heightScaleMax = 0f;
    protected int turnIndex = -1;
    protected float turnFactor = 1f, turnMin = 0f, turnMax = 0f;
    protected int fieldIndex = -1;
    /**
     * Boxed so null can mean unset.
     */
    protected Integer lowerLimit = null, upperLimit = null, exactValue = null;
    protected boolean noise = false;
    protected float noiseScaleX = 0f;
    /**
     * enableNoise replaces these defaults with 45 and 3.
     */
    protected float noiseScaleY = 1f;
    protected int noiseSeed = 0;
    protected int layer = 0;
    protected boolean aspectCorrected = false;
    protected int repeat = 0;
    
    /**
     * Noise always comes with scale 45 by 3 and seed 0.
     */
    public final DayDescriptor enableNoise() {
        this.noise = true;
        this.noiseScaleX = 45f;
        this.noiseScaleY = 3f;
        this.noiseSeed = 0;
        return this;
    }
    
    public final DayDescriptor setDepth(float depth) {
        this.depth = depth;
        return this;
    }
    
    public final DayDescriptor setLayer(int layer) {
        this.layer = layer;
        return this;
    }
            
    /**
     * Also marks the descriptor as snapped to pixels.
     */
    public final DayDescriptor setSprite(int image, int width, int height) {
        this.snapToPixel = true;
        this.image = image;
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * The array is kept by reference, so editing it later changes every entry built from this
     * descriptor.
     */
    public final DayDescriptor setKeyTimes(float[] stops) {
        this.stops = stops;
        return this;
    }

    public final DayDescriptor setXKeys(float[] values, float[] offsets) {
        this.xValues = values;
        this.xOffsets = offsets;
        return this;
    }

    public final DayDescriptor setAspectCorrected() {
        this.aspectCorrected = true;
        return this;
    }

    public final DayDescriptor setTurnIndex(int turnIndex) {
        this.turnIndex = turnIndex;
        return this;
    }

    public final DayDescriptor setYKeys(float[] values, float[] offsets) {
        this.yValues = values;
        this.yOffsets = offsets;
        return this;
    }    

    /**
     * Always sets repeat 5.
     */
    public final DayDescriptor setRepeat() {
        this.repeat = 5;
        return this;
    }

    public final DayDescriptor setField(int fieldIndex) {
        this.fieldIndex = fieldIndex;
        return this;
    }

    public final DayDescriptor setRotationKeys(float[] values, float[] offsets) {
        this.rotationValues = values;
        this.rotationOffsets = offsets;
        return this;
    }

    public final DayDescriptor setDegreeStep() {
        this.turnFactor = -0.017453292F;
        return this;
    }
    
    public final DayDescriptor setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
        return this;
    }

    /**
     * Changes only turnMin; turnMax keeps its value, 0 by default.
     */
    public final DayDescriptor setTurnStep() {
        this.turnMin = -6.2831855F;
        return this;
    }
    
    public final DayDescriptor setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
        return this;
    }

    public final DayDescriptor clearTurnOffset() {
        this.turnMax = 0f;
        return this;
    }
    
    public final DayDescriptor setValue(int exactValue) {
        this.exactValue = exactValue;
        return this;
    }
}
