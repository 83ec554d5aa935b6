/*
 * Wraps a DayDescriptor with one entry's playback state. update turns a time into a position
 * within the key-time cycle and the stop segment holding it; the position, scale, rotation and
 * visibility getters then read that segment's coefficients. Most other getters return descriptor
 * fields unchanged. The has methods test for a negative index or a null array or value, so callers
 * can check before a getter that would throw. Animation builds its multi-stop list and index map
 * from these methods.
 */
package com.drarevio.season;

public final class DayEntry {
    
    int index = -1;
    /**
     * Segment found by the last update, kept so the next search can start from it; for multi-stop
     * entries it stays between 0 and stops.length - 2.
     */
    private int segment = 0;
    boolean shown = true;
    float width = 1, height = 1;
    /**
     * Time within the cycle; for non-negative input it runs from 0 up to, but not including, the
     * last key time.
     */
    private float progress = 0;
    /**
     * Package-private so Animation can read it directly when grouping entries.
     */
    boolean multiStop = false;    
    protected DayDescriptor descriptor;

    public DayEntry(int idx, DayDescriptor descriptor) {
        this.index = idx;
        this.descriptor = descriptor;
        // An array with one key time makes a single-stop entry, which update leaves alone and
        // whose getters return element 0.
        this.multiStop = descriptor.stops.length > 1;
        this.width = descriptor.width;
        this.height = descriptor.height;
    }
    
    public int getYShiftIndex() {
        return descriptor.yShiftIndex;
    }    

    public float getYShiftFactor() {
        return descriptor.yShiftFactor;
    }

    public float getYShiftMin() {
        return descriptor.yShiftMin;
    }

    public float getYShiftMax() {
        return descriptor.yShiftMax;
    }

    /**
     * As with every has method here, a negative index, -1 by default, means no link.
     */
    public boolean hasWidthScaleIndex() {
        return descriptor.widthScaleIndex >= 0;
    }
    
    public int getWidthScaleIndex() {
        return descriptor.widthScaleIndex;
    }
    
    public float getWidthScaleFactor() {
        return descriptor.widthScaleFactor;
    }

    public float getWidthScaleMin() {
        return descriptor.widthScaleMin;
    }

    public float getWidthScaleMax() {
        return descriptor.widthScaleMax;
    }

    public boolean hasHeightScaleIndex() {
        return descriptor.heightScaleIndex >= 0;
    }
    
    public int getHeightScaleIndex() {
        return descriptor.heightScaleIndex;
    }
    
    public float getHeightScaleFactor() {
        return descriptor.heightScaleFactor;
    }

    public float getHeightScaleMin() {
        return descriptor.heightScaleMin;
    }

    public float getHeightScaleMax() {
        return descriptor.heightScaleMax;
    }     

    public final boolean hasTurnIndex() {
        return descriptor.turnIndex >= 0;
    }
    
    public final int getTurnIndex() {
        return descriptor.turnIndex;
    }

    public final float getTurnFactor() {
        return descriptor.turnFactor;
    }

    public final float getTurnMin() {
        return descriptor.turnMin;
    }

    public final float getTurnMax() {
        return descriptor.turnMax;
    }

    public final boolean hasNoise() {
        return descriptor.noise;
    }
    
    public final float getNoiseScaleX() {
        return descriptor.noiseScaleX;
    }
    
    public final float getNoiseScaleY() {
        return descriptor.noiseScaleY;
    }

    public final int getNoiseSeed() {
        return descriptor.noiseSeed;
    }    

    public final int getLayer() {
        return descriptor.layer;
    }
    
    public final boolean isAspectCorrected() {
        return descriptor.aspectCorrected;
    }
    
    public final int getRepeat() {
        return descriptor.repeat;
    }
    
    public final DayDescriptor.Kind getKind() {
        return descriptor.kind;
    }

	// Finds the stop segment that contains the current position within the cycle.
	public void update(double time) {
		if(multiStop) {
			progress = (float) (time%descriptor.stops[descriptor.stops.length-1]);
			// Reset only when the time has wrapped below the current segment's start, so forward
			// time resumes the search where it stopped. With stops {0, 2, 5, 10} and time 13.5,
			// progress is 3.5; from segment 0 the loop moves past 2 and stops before 5, giving
			// segment 1. The bound length - 2 keeps segment on the last interval.
			if(progress < descriptor.stops[segment]) segment = 0;
			while(segment < descriptor.stops.length - 2 && progress >= descriptor.stops[segment + 1]) { segment++; }
		}
	}

    public final boolean snapsToPixel() {
        return descriptor.snapToPixel;
    }

    public final boolean hasVisibility() {
        return descriptor.visibility != null;
    }

    /**
     * Java bytes are signed, so a stored value of 128 or more reads as negative and counts as
     * hidden.
     */
    public final boolean isVisible() {                                                           
        // Needs visibility non-null (see hasVisibility). Multi-stop entries need one byte per segment.
        return !multiStop ? descriptor.visibility[0] > 0 : descriptor.visibility[segment] > 0;
    }

	public double getX() {
		// With xValues {1, 2}, xOffsets {0, -3}, segment 1 and progress 3.5, x is 2 * 3.5 - 3 = 4.
		// A multi-stop entry with a single x value returns that value unchanged.
		return multiStop && descriptor.xValues.length > 1 ? descriptor.xValues[segment] * progress + descriptor.xOffsets[segment] : 
                descriptor.xValues[0];
	}

	public double getY() {
		return multiStop && descriptor.yValues.length > 1 ? descriptor.yValues[segment] * progress + descriptor.yOffsets[segment] : 
                descriptor.yValues[0];
	}

	public double getDepth() {
		return descriptor.depth;	
	}

	public boolean hasScale() {
		return descriptor.scaleXValues != null;
	}

	/**
	 * scaleXValues may be null, so check hasScale first.
	 */
	public double getScaleX() {
		return multiStop && descriptor.scaleXValues.length > 1 ? descriptor.scaleXValues[segment] * progress + descriptor.scaleXOffsets[segment] : 
                descriptor.scaleXValues[0];
 
	}	

	/**
	 * hasScale checks only scaleXValues, so scaleYValues must be set whenever scaleXValues is.
	 */
	public double getScaleY() {
		return multiStop && descriptor.scaleYValues.length > 1 ? descriptor.scaleYValues[segment] * progress + descriptor.scaleYOffsets[segment] : 
                descriptor.scaleYValues[0];
	}

    public final boolean hasRotation() {
        return descriptor.rotationValues != null;
    }

    /**
     * rotationValues may be null, so check hasRotation first.
     */
    public final float getRotation() {
        // Same rule as getX, over the rotation arrays.
        return multiStop && descriptor.rotationValues.length > 1 ? descriptor.rotationValues[segment] * progress + descriptor.rotationOffsets[segment] : 
                descriptor.rotationValues[0];
    }

    public final boolean hasFieldIndex() {
        return descriptor.fieldIndex >= 0;
    }
    
    public final int getFieldIndex() {
        return descriptor.fieldIndex;
    }
    
    public final boolean hasLowerLimit() {
        return descriptor.lowerLimit != null;
    }
    
    /**
     * Unboxes an Integer, so it throws when hasLowerLimit is false. The same applies to the upper limit
     * and exact value getters.
     */
    public final float getLowerLimit() {
        return descriptor.lowerLimit;
    }
    
    public final boolean hasUpperLimit() {
        return descriptor.upperLimit != null;
    }
    
    public final float getUpperLimit() {
        return descriptor.upperLimit;
    }
    
    public final boolean hasExactValue() {
        return descriptor.exactValue != null;
    }
    
    public final float getExactValue() {
        return descriptor.exactValue;
    }
    
    public final boolean hasXShiftIndex() {
        return descriptor.xShiftIndex >= 0;
    }
    
    public final int getXShiftIndex() {
        return descriptor.xShiftIndex;
    }
    
    public final float getXShiftFactor() {
        return descriptor.xShiftFactor;
    }

    public final float getXShiftMin() {
        return descriptor.xShiftMin;
    }

    public final float getXShiftMax() {
        return descriptor.xShiftMax;
    }

    public final boolean hasYShiftIndex() {
        return descriptor.yShiftIndex >= 0;
    }
    
}
