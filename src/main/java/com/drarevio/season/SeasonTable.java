/*
 * Holds a table of spans, each holding bands of DayDescriptor keyframes, together with header
 * settings such as duration, period, degree, looping, scales and zoom. A table is built in memory
 * through addSpan, addBand and addKeyframe, or read from a DataInputStream with readHeader and
 * readSpans. writeHeader and writeSpan produce the same binary layout that those readers consume,
 * and the span starts written by writeHeader come back as the stops list. advanceCursor finds a
 * span from the stops for a time wrapped by period, while bandAt finds a band in the first span.
 * Both keep their position in a shared Cursor, which lets them resume the search from where it
 * last stopped.
 */
package com.drarevio.season;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Table of spans, bands and keyframes with its curve settings,
 * read from and written to binary streams.
 */
public final class SeasonTable {

  /**
   * A band starting at a given point that holds a sequence of keyframes.
   */
  public class Band {
    
    public Band(int startValue) {
      this.start = startValue;
    }
    
    protected int start = 0;                // Start point of the band
    /**
     * Stays null until the first addKeyframe call or until readSpans fills it.
     */
    protected DayDescriptor[] keyframes;    // The keyframes of the band
    
    /**
     * Grows the array by one slot through growArray, then puts a new keyframe in the last slot and
     * returns it so the caller can fill it in. Adding n keyframes this way copies the array n
     * times.
     */
    public final DayDescriptor addKeyframe() {
      keyframes = growArray(DayDescriptor.class, keyframes);
      DayDescriptor kf = new DayDescriptor();
      keyframes[keyframes.length - 1] = kf;
      return kf;
    }
    
    public final DayDescriptor[] getKeyframes() {
      return keyframes;
    }

  }

  /**
   * A span with a start and a length that holds a sequence of bands.
   */
  public class Span {
    
    public Span(int startValue, int lengthValue) {
      this.start = startValue;
      this.length = lengthValue;
    }
    
    protected int start = 0;
    protected int length = 0;
    /**
     * bandAt picks the last band whose start is not above the time, so the bands are expected in
     * ascending start order.
     */
    protected Band[] bands;                 // Bands of this span
    
    /**
     * Each new band starts at 0, so a later start has to be set on it directly from code in this
     * package.
     */
    public final Band addBand() {
      bands = growArray(Band.class, bands);
      Band band = new Band(0);
      bands[bands.length - 1] = band;
      return band;
    }
    
  }
  
  /**
   * A stop point at a given start.
   */
  public final class Stop {    
    public Stop(int startValue) {
      this.start = startValue;
    }
    protected int start = 0;
  }

  /**
   * Works out to 4, the number of bytes per float that the writes in writeSpan take from each
   * buffer.
   */
  private static int floatBytes = Float.SIZE / 8;
  private static int readChunk = 1024;       // Elements allocated ahead of the data read from a stream
  
  protected Span[] spans = null;            // Spans of the table
  protected int period = 0;                 // Period that cursor times are wrapped by (0 maps every time to 0)
  /**
   * 3600 * 29 = 104400, which applies only when the byte constructor is used.
   */
  protected int duration = 3600 * 29;
  protected boolean looping = false;
  protected int degree = 3;
  protected float scaleX = 1;
  protected float scaleY = 1;
  protected float zoom = 1;
  protected Stop[] stops = null;            // Stop points read by readHeader
  
  /**
   * Overrides the field defaults: duration 60, period 365, zoom 0.9.
   */
  public SeasonTable() {
    this.duration = 60;
    this.period = 365;
    // Unlike the field default, looping is turned on here, while degree and both scales are set
    // again to the values they already hold.
    this.looping = true;
    this.degree = 3;
    this.scaleX = 1;
    this.scaleY = 1;
    this.zoom = 0.9f;
  }
  
  /**
   * With the field defaults, period is 0 so advanceCursor maps every time to 0, duration is
   * 104400, looping is off and zoom is 1. Spans and stops stay null until they are added or read.
   */
  public SeasonTable(byte seasonOnly) {
    // Leaves all members at their field defaults
  }
  
  /**
   * Packs the floats into a big-endian byte buffer, wrapping the given
   * bytes if there are enough of them, else allocating a new buffer.
   */
  private static ByteBuffer toFloatBuffer(float[] values, byte[] binarySequence) {
    ByteBuffer byteBuffer = null;
    // A buffer needs 4 bytes per float, so 3 floats need 12. A null or shorter array leads to a
    // new buffer of exactly that size. A 16-byte array is wrapped instead, and only its first 12
    // bytes are overwritten.
    if(binarySequence == null || binarySequence.length < Float.SIZE * values.length / 8)
    {
      byteBuffer = ByteBuffer.allocate(Float.SIZE * values.length / 8);
    } 
    else
    {
      byteBuffer = ByteBuffer.wrap(binarySequence);
    }
    // The float view shares the bytes of byteBuffer, so put writes straight into the returned
    // buffer's array. The default big-endian order matches DataInputStream.readFloat.
    FloatBuffer floats = byteBuffer.asFloatBuffer();
    floats.put(values);
    return byteBuffer;
  }

  /**
   * Turning away negative counts keeps the Math.min sizing used by the callers from producing a
   * negative array size.
   */
  private static int readCount(DataInputStream binaryStream) throws IOException {
    int count = binaryStream.readInt();
    if(count < 0)
    {
      throw new IOException("Invalid count: " + count);
    }
    return count;
  }

  /**
   * Returns the same array while the index fits. Otherwise it doubles the length, capped at count,
   * so an empty array grows to 1. The long arithmetic keeps the doubling from overflowing int.
   */
  private static <T> T[] ensureIndex(T[] array, int index, int count) {
    if(index < array.length)
    {
      return array;
    }
    return Arrays.copyOf(array, (int)Math.min((long)count, Math.max(array.length * 2L, 1L)));
  }

  private static float[] readFloats(DataInputStream binaryStream, int count) throws IOException {
    // Memory grows only as floats actually arrive. For a count of 3000, the array starts at 1024,
    // grows to 2048 at index 1024, and grows to 3000 at index 2048. A stream that ends early
    // throws from readFloat before a full-size array is allocated. A count of 0 returns an empty
    // array.
    float[] values = new float[Math.min(count, readChunk)];
    for(int idx = 0; idx < count; ++idx)
    {
      if(idx == values.length)
      {
        values = Arrays.copyOf(values, (int)Math.min((long)count, Math.max(values.length * 2L, 1L)));
      }
      values[idx] = binaryStream.readFloat();
    }
    return values;
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] growArray(Class<T> clazz, T[] originalArray) {
    // A null array counts as empty. The grown copy has one extra trailing slot set to null, which
    // the caller fills.
    int length = originalArray == null ? 0 : originalArray.length;
    T[] grownArray = (T[])Array.newInstance(clazz, length + 1);
    if(length > 0)
    {
      System.arraycopy(originalArray, 0, grownArray, 0, length);
    }
    return grownArray;
  }

  /**
   * Advance the cursor to the given time and return the span index. 
   */
  public final int advanceCursor(int time, Cursor cursor) {
    int spanIndex = cursor.spanIndex;
    int bandIndex = cursor.bandIndex;
    // Java's % keeps the sign of time, so a negative time stays negative. Example: with period
    // 365, a time of 400 becomes 35.
    time = period == 0 ? 0 : time % period;
    // With no stops, the cursor is left untouched and span 0 is returned.
    if((stops == null) || (stops.length == 0))
    {
      return 0;
    }
    // The search resumes from the cursor's span unless the time lies before that span's stop, in
    // which case it restarts at 0. Example: with stops [0, 100, 200], a cursor at span 2 and time
    // 35, the search restarts at 0 and stops there because 35 < 100.
    if(time < stops[cursor.spanIndex].start)
    {
      spanIndex = 0;
    }
    for(; spanIndex < stops.length - 1; ++spanIndex)
    {
      if(time < stops[spanIndex + 1].start)
      {
        break;
      }
    }
    // The band hint belongs to the previous span, so it is cleared when the span changes.
    if(spanIndex != cursor.spanIndex)
    {
      bandIndex = 0;
    }
    cursor.spanIndex = spanIndex;
    cursor.bandIndex = bandIndex;
    return cursor.spanIndex;
  }

  public final Span addSpan() {
    this.spans = growArray(Span.class, this.spans);
    // A new span starts at 0 with a length of 3600 * 24 = 86400.
    Span span = new Span(0, 3600 * 24);
    this.spans[this.spans.length - 1] = span;
    return span;
  }
  
  /**
   * Field order must match writeHeader. The count plus ints written there from span starts are
   * read back here as stops. On an IOException the fields read so far keep their new values and
   * stops is left as it was.
   */
  public final void readHeader(DataInputStream binaryStream) throws IOException {
      this.duration = binaryStream.readInt();
      this.period = binaryStream.readInt();
      this.degree = binaryStream.readInt();
      this.looping = binaryStream.readBoolean();
      
      this.scaleX = binaryStream.readFloat();
      this.scaleY = binaryStream.readFloat();
      this.zoom = binaryStream.readFloat();
      
      // The array is sized to at most readChunk up front and grown by ensureIndex as each stop is
      // read. stops is replaced only after every stop has been read.
      int stopsCount = readCount(binaryStream);
      Stop[] stopsRead = new Stop[Math.min(stopsCount, readChunk)];
      for(int idx1 = 0; idx1 < stopsCount; ++idx1)
      {
        stopsRead = ensureIndex(stopsRead, idx1, stopsCount);
        stopsRead[idx1] = new Stop(binaryStream.readInt());
      }
      this.stops = stopsRead;
  }

  public final void writeHeader(DataOutputStream binaryStream) throws IOException {
      binaryStream.writeInt(this.duration);
      binaryStream.writeInt(this.period);
      binaryStream.writeInt(this.degree);
      binaryStream.writeBoolean(this.looping);
      
      binaryStream.writeFloat(this.scaleX);
      binaryStream.writeFloat(this.scaleY);
      binaryStream.writeFloat(this.zoom);
      
      // Only span starts are written here. readHeader turns them into the stops list that
      // advanceCursor searches.
      binaryStream.writeInt(this.spans.length);
      for(int idx1 = 0; idx1 < this.spans.length; ++idx1)
      {
        binaryStream.writeInt(this.spans[idx1].start);
      }
  }
  
  /**
   * readSpans reads this layout back field by field. A field added or moved here must change there
   * at the same position, because nothing in the stream marks where a field begins.
   */
  public final void writeSpan(DataOutputStream binaryStream, int spanIndex) throws IOException {

      Span span = this.spans[spanIndex];
      binaryStream.writeInt(span.start);
      binaryStream.writeInt(span.length);
      binaryStream.writeInt(span.bands.length);

      for(int idx1 = 0; idx1 < span.bands.length; ++idx1)
      {
        Band band = span.bands[idx1];
        binaryStream.writeInt(band.start);
        binaryStream.writeInt(band.keyframes.length);

        for(int idx2 = 0; idx2 < band.keyframes.length; ++idx2)
        {
          DayDescriptor keyframe = band.keyframes[idx2];
          binaryStream.writeBoolean(keyframe.snapToPixel);
          binaryStream.writeInt(keyframe.image);
          binaryStream.writeInt(keyframe.width);
          binaryStream.writeInt(keyframe.height);
          // The kind is stored as its enum ordinal, so reordering the DayDescriptor.Kind constants
          // changes what stored data means. readSpans rejects any ordinal outside the current
          // range.
          binaryStream.writeInt(keyframe.kind.ordinal());
          binaryStream.writeBoolean(keyframe.rgb565);
          binaryStream.writeFloat(keyframe.density);
          binaryStream.writeBoolean(keyframe.unlit);
          binaryStream.writeBoolean(keyframe.masked);
          binaryStream.writeBoolean(keyframe.noise);
          if(keyframe.noise)
          {
            binaryStream.writeFloat(keyframe.noiseScaleX);
            binaryStream.writeFloat(keyframe.noiseScaleY);
            binaryStream.writeInt(keyframe.noiseSeed);
          }
          binaryStream.writeInt(keyframe.layer);
          binaryStream.writeBoolean(keyframe.aspectCorrected);
          binaryStream.writeInt(keyframe.repeat);
          // Stops go out as a count followed by count * 4 big-endian bytes.
          binaryStream.writeInt(keyframe.stops.length);
          ByteBuffer levels = toFloatBuffer(keyframe.stops, null);
          binaryStream.write(levels.array());
          // visibility is written without its length. readSpans reads max(stops - 1, 1) bytes
          // back, so 5 stops mean 4 bytes and 0 or 1 stops mean 1 byte. Its length has to match
          // that for the stream to stay aligned.
          boolean hasLevelData = keyframe.visibility != null;
          binaryStream.writeBoolean(hasLevelData);
          if(hasLevelData)
          {
            binaryStream.write(keyframe.visibility);
          }
          binaryStream.writeInt(keyframe.fieldIndex);
          
          // The three link flags are present only when fieldIndex is non-negative, and readSpans
          // checks the same condition before reading them. The links are unboxed when written.
          if(keyframe.fieldIndex >= 0)
          {
            boolean hasLink = keyframe.lowerLimit != null;
            binaryStream.writeBoolean(hasLink);
            if(hasLink)
            {
              binaryStream.writeInt(keyframe.lowerLimit);
            }
            hasLink = keyframe.upperLimit != null;
            binaryStream.writeBoolean(hasLink);
            if(hasLink)
            {
              binaryStream.writeInt(keyframe.upperLimit);
            }
            hasLink = keyframe.exactValue != null;
            binaryStream.writeBoolean(hasLink);
            if(hasLink)
            {
              binaryStream.writeInt(keyframe.exactValue);
            }
          }
          // Each of the five transform groups works the same way: its index always goes out, and
          // its factor, minimum and maximum follow only when the index is non-negative.
          binaryStream.writeInt(keyframe.xShiftIndex);
          if(keyframe.xShiftIndex >= 0)
          {
            binaryStream.writeFloat(keyframe.xShiftFactor);
            binaryStream.writeFloat(keyframe.xShiftMin);
            binaryStream.writeFloat(keyframe.xShiftMax);
          }
          binaryStream.writeInt(keyframe.yShiftIndex);
          if(keyframe.yShiftIndex >= 0)
          {
            binaryStream.writeFloat(keyframe.yShiftFactor);
            binaryStream.writeFloat(keyframe.yShiftMin);
            binaryStream.writeFloat(keyframe.yShiftMax);
          }
          binaryStream.writeInt(keyframe.widthScaleIndex);
          if(keyframe.widthScaleIndex >= 0)
          {
            binaryStream.writeFloat(keyframe.widthScaleFactor);
            binaryStream.writeFloat(keyframe.widthScaleMin);
            binaryStream.writeFloat(keyframe.widthScaleMax);
          }
          binaryStream.writeInt(keyframe.heightScaleIndex);
          if(keyframe.heightScaleIndex >= 0)
          {
            binaryStream.writeFloat(keyframe.heightScaleFactor);
            binaryStream.writeFloat(keyframe.heightScaleMin);
            binaryStream.writeFloat(keyframe.heightScaleMax);
          }
          binaryStream.writeInt(keyframe.turnIndex);
          if(keyframe.turnIndex >= 0)
          {
            binaryStream.writeFloat(keyframe.turnFactor);
            binaryStream.writeFloat(keyframe.turnMin);
            binaryStream.writeFloat(keyframe.turnMax);
          }

          // One scratch buffer of max(levels - 1, 1) * 4 bytes is shared by every float array
          // below that fits in it; a longer one gets a buffer of its own. Each write takes only
          // that array's own length * 4 bytes from the front.
          int componentByteCount = Math.max(keyframe.stops.length - 1, 1) * Float.SIZE / 8;
          byte[] tempComponent = new byte[componentByteCount];
          binaryStream.writeInt(keyframe.xValues.length);
          binaryStream.write(toFloatBuffer(keyframe.xValues, tempComponent).array(), 0, keyframe.xValues.length * floatBytes);
          binaryStream.writeInt(keyframe.xOffsets.length);
          binaryStream.write(toFloatBuffer(keyframe.xOffsets, tempComponent).array(), 0, keyframe.xOffsets.length * floatBytes);
          binaryStream.writeInt(keyframe.yValues.length);
          binaryStream.write(toFloatBuffer(keyframe.yValues, tempComponent).array(), 0, keyframe.yValues.length * floatBytes);
          binaryStream.writeInt(keyframe.yOffsets.length);
          binaryStream.write(toFloatBuffer(keyframe.yOffsets, tempComponent).array(), 0, keyframe.yOffsets.length * floatBytes);
          // depth is always written, whether or not the optional scale and rotation groups follow.
          binaryStream.writeFloat(keyframe.depth);
  
          // The scale and rotation groups each share one flag. Inside a group every array is written
          // with its own length.
          hasLevelData = keyframe.scaleXValues != null;
          // Only scaleXValues decides the flag, so when it is set the other three scale arrays are
          // written too and must be non-null.
          binaryStream.writeBoolean(hasLevelData);
          if(hasLevelData)
          {
            binaryStream.writeInt(keyframe.scaleXValues.length);
            binaryStream.write(toFloatBuffer(keyframe.scaleXValues, tempComponent).array(), 0, keyframe.scaleXValues.length * floatBytes);
            binaryStream.writeInt(keyframe.scaleXOffsets.length);
            binaryStream.write(toFloatBuffer(keyframe.scaleXOffsets, tempComponent).array(), 0, keyframe.scaleXOffsets.length * floatBytes);
            binaryStream.writeInt(keyframe.scaleYValues.length);
            binaryStream.write(toFloatBuffer(keyframe.scaleYValues, tempComponent).array(), 0, keyframe.scaleYValues.length * floatBytes);
            binaryStream.writeInt(keyframe.scaleYOffsets.length);
            binaryStream.write(toFloatBuffer(keyframe.scaleYOffsets, tempComponent).array(), 0, keyframe.scaleYOffsets.length * floatBytes);
          }
          hasLevelData = keyframe.rotationValues != null;
          // rotationValues alone decides this flag, so rotationOffsets must be non-null whenever
          // it is set.
          binaryStream.writeBoolean(hasLevelData);
          if(hasLevelData)
          {
            binaryStream.writeInt(keyframe.rotationValues.length);
            binaryStream.write(toFloatBuffer(keyframe.rotationValues, tempComponent).array(), 0, keyframe.rotationValues.length * floatBytes);
            binaryStream.writeInt(keyframe.rotationOffsets.length);
            binaryStream.write(toFloatBuffer(keyframe.rotationOffsets, tempComponent).array(), 0, keyframe.rotationOffsets.length * floatBytes);
          }
        } // for int idx2
      } // for int idx1
  }

  public final int getPeriod() {
    return this.period;
  }
  
  public final Band bandAt(int time, Cursor cursor) {
    // Returns null when there is no first span or it has no bands. Only spans[0] is ever searched.
    if (spans == null || spans[0] == null || spans[0].bands == null) return null;
    int bandIndex = cursor.bandIndex;
    Span span = spans[0];
    // The time is wrapped by the span's own length rather than by period. readSpans takes that
    // length from the stream, and addSpan sets it to 86400.
    time = time % span.length;
    // The search resumes from the cursor's band. Example: with band starts [0, 3600, 7200], a hint
    // of 1 and time 8000, the loop moves to 2 because 8000 is not below 7200, and band 2 is
    // returned.
    if(time < span.bands[bandIndex].start)
      bandIndex = 0;
    for(; bandIndex < span.bands.length - 1; ++bandIndex) {
      if(time < span.bands[bandIndex + 1].start)
        break;
    }
    cursor.bandIndex = bandIndex;
    return span.bands[bandIndex];
  }

  /**
   * Reads exactly one span. Arrays are sized ahead by readChunk and grown by ensureIndex as
   * elements arrive. The span is stored only once it is read whole: on an IOException the slot
   * stays null.
   */
  public final void readSpans(DataInputStream binaryStream) throws IOException {

      // Any spans already held are dropped before the first byte is read.
      this.spans = new Span[1];
      // The loop runs once, with idx1 = 0.
      for(int idx1 = 0; idx1 <= 0; ++idx1) {
        int spanStart = binaryStream.readInt();
        int spanLength = binaryStream.readInt();
        Span span = new Span(spanStart, spanLength);
        int bandCount = readCount(binaryStream);
        span.bands = new Band[Math.min(bandCount, readChunk)];
        
        for(int idx2 = 0; idx2 < bandCount; ++idx2) {
          int bandStart = binaryStream.readInt();
          Band band = new Band(bandStart);
          span.bands = ensureIndex(span.bands, idx2, bandCount);
          span.bands[idx2] = band;
          int keyframeCount = readCount(binaryStream);
          // Like the bands array, the keyframe array starts at no more than readChunk slots and
          // grows through ensureIndex. Each element is stored before its fields are read, so a
          // failure partway through leaves a half-filled keyframe in a span that is never stored.
          span.bands[idx2].keyframes = new DayDescriptor[Math.min(keyframeCount, readChunk)];
          for(int idx3 = 0; idx3 < keyframeCount; ++idx3) {
            DayDescriptor keyframe = new DayDescriptor();
            span.bands[idx2].keyframes = ensureIndex(span.bands[idx2].keyframes, idx3, keyframeCount);
            span.bands[idx2].keyframes[idx3] = keyframe;
            keyframe.snapToPixel = binaryStream.readBoolean();
            keyframe.image = binaryStream.readInt();
            keyframe.width = binaryStream.readInt();
            keyframe.height = binaryStream.readInt();
            int kindIndex = binaryStream.readInt();
            DayDescriptor.Kind[] kinds = DayDescriptor.Kind.values();
            if(kindIndex < 0 || kindIndex >= kinds.length)
            {
              throw new IOException("Invalid kind: " + kindIndex);
            }
            keyframe.kind = kinds[kindIndex];
            keyframe.rgb565 = binaryStream.readBoolean();
            keyframe.density = binaryStream.readFloat();
            keyframe.unlit = binaryStream.readBoolean();
            keyframe.masked = binaryStream.readBoolean();
            keyframe.noise = binaryStream.readBoolean();
            if(keyframe.noise)
            {
              keyframe.noiseScaleX = binaryStream.readFloat();
              keyframe.noiseScaleY = binaryStream.readFloat();
              keyframe.noiseSeed = binaryStream.readInt();
            }
            keyframe.layer = binaryStream.readInt();
            keyframe.aspectCorrected = binaryStream.readBoolean();
            keyframe.repeat = binaryStream.readInt();
            int levels = readCount(binaryStream);
            keyframe.stops = readFloats(binaryStream, levels);
            // The visibility length is derived from the stop count and not stored, which matches
            // how writeSpan writes it.
            int leveldataLength = Math.max(levels - 1, 1);
   
            boolean hasLevelData = binaryStream.readBoolean();
            if(hasLevelData) {
              keyframe.visibility = new byte[leveldataLength];
              for(int idx4 = 0; idx4 < leveldataLength; ++idx4) {
                keyframe.visibility[idx4] = binaryStream.readByte();
              }
            }
            
            keyframe.fieldIndex = binaryStream.readInt();
            if(keyframe.fieldIndex >= 0)
            {
              boolean hasLink = binaryStream.readBoolean();
              if(hasLink) {
                keyframe.lowerLimit = binaryStream.readInt();
              }
              hasLink = binaryStream.readBoolean();
              if(hasLink) {
                keyframe.upperLimit = binaryStream.readInt();
              }
              hasLink = binaryStream.readBoolean();
              if(hasLink) {
                keyframe.exactValue = binaryStream.readInt();
              }
            }
            keyframe.xShiftIndex = binaryStream.readInt();
            if(keyframe.xShiftIndex >= 0)
            {
              keyframe.xShiftFactor = binaryStream.readFloat();
              keyframe.xShiftMin = binaryStream.readFloat();
              keyframe.xShiftMax = binaryStream.readFloat();
            }
            keyframe.yShiftIndex = binaryStream.readInt();
            if(keyframe.yShiftIndex >= 0)
            {
              keyframe.yShiftFactor = binaryStream.readFloat();
              keyframe.yShiftMin = binaryStream.readFloat();
              keyframe.yShiftMax = binaryStream.readFloat();
            }
            keyframe.widthScaleIndex = binaryStream.readInt();
            if(keyframe.widthScaleIndex >= 0)
            {
              keyframe.widthScaleFactor = binaryStream.readFloat();
              keyframe.widthScaleMin = binaryStream.readFloat();
              keyframe.widthScaleMax = binaryStream.readFloat();
            }
            keyframe.heightScaleIndex = binaryStream.readInt();
            if(keyframe.heightScaleIndex >= 0)
            {
              keyframe.heightScaleFactor = binaryStream.readFloat();
              keyframe.heightScaleMin = binaryStream.readFloat();
              keyframe.heightScaleMax = binaryStream.readFloat();
            }
            keyframe.turnIndex = binaryStream.readInt();
            if(keyframe.turnIndex >= 0)
            {
              keyframe.turnFactor = binaryStream.readFloat();
              keyframe.turnMin = binaryStream.readFloat();
              keyframe.turnMax = binaryStream.readFloat();
            }
            // Every component array carries its own count. This is why the shared scratch buffer
            // in writeSpan never changes the format: only length * 4 bytes of it are written.
            int componentSize = readCount(binaryStream);
            keyframe.xValues = readFloats(binaryStream, componentSize);
            componentSize = readCount(binaryStream);
            keyframe.xOffsets = readFloats(binaryStream, componentSize);
            componentSize = readCount(binaryStream);
            keyframe.yValues = readFloats(binaryStream, componentSize);
            componentSize = readCount(binaryStream);
            keyframe.yOffsets = readFloats(binaryStream, componentSize);
            keyframe.depth = binaryStream.readFloat();
   
            // One flag covers all four scale arrays and another covers both rotation arrays. When
            // a flag is false, those fields keep the values the new DayDescriptor gave them.
            boolean hasScale = binaryStream.readBoolean();
            if(hasScale) {
              componentSize = readCount(binaryStream);
              keyframe.scaleXValues = readFloats(binaryStream, componentSize);
              componentSize = readCount(binaryStream);
              keyframe.scaleXOffsets = readFloats(binaryStream, componentSize);
              componentSize = readCount(binaryStream);
              keyframe.scaleYValues = readFloats(binaryStream, componentSize);
              componentSize = readCount(binaryStream);
              keyframe.scaleYOffsets = readFloats(binaryStream, componentSize);
            }
            boolean hasRotation = binaryStream.readBoolean();
            if(hasRotation) {
              componentSize = readCount(binaryStream);
              keyframe.rotationValues = readFloats(binaryStream, componentSize);
              componentSize = readCount(binaryStream);
              keyframe.rotationOffsets = readFloats(binaryStream, componentSize);
            }
            
          } // for int idx3
        } // for int idx2
        this.spans[idx1] = span;
      } // for int idx1
  } // readSpans

  public final int getDuration() {
    return duration;
  }

  public final int getDegree() {
    return this.degree;
  }

  public final boolean isLooping() {
    return this.looping;
  }

  public final float getScaleX() {
    return this.scaleX;
  }
  
  public final float getScaleY() {
    return this.scaleY;
  }

  public final float getZoom() {
    return this.zoom;
  }

  /**
   * Keeps the span and band hints between calls. advanceCursor and bandAt both start searching at
   * these indices and write back what they find, so moving forward in time costs few comparisons.
   * advanceCursor sets bandIndex to 0 when the span changes.
   */
  public static final class Cursor {
    public int spanIndex = 0;
    public int bandIndex = 0;
  }

}
