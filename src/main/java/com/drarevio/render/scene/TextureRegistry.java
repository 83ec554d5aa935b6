/*
 * Maps integer keys to texture descriptions and builds GlTexture objects from them on request.
 * register stores an entry under its own key, and getTexture looks that key up and picks a
 * constructor by entry type: a ResourceEntry gives a bitmap or ETC1 texture, and an SvgEntry gives
 * an SVG texture from a file path or a resource. For SVG entries, getTexture also copies the
 * noise, reload and wrap settings. Each call returns a new, unloaded texture.
 */
package com.drarevio.render.scene;

import android.util.SparseArray;

public final class TextureRegistry implements TextureProvider {

  public static final class ResourceEntry extends TextureEntry {
    protected int resourceId;
    protected boolean mipmap;

    /**
     * The super constructor gives this entry key 0 and rgb565 false.
     */
    protected ResourceEntry() {
      super(0, false);
    }
  }

  public static final class SvgEntry extends TextureEntry {
    protected int resourceId;
    protected String svgPath;
    protected float scale;

    /**
     * Resource SVG entry; svgPath stays null, so getTexture uses the GlTexture resource
     * constructor.
     */
    public SvgEntry(final int key, final int resourceId, final float scale,
        final boolean rgb565) {
        super(key, rgb565);
        this.resourceId = resourceId;
        this.scale = scale;
    }

    /**
     * File SVG entry; a non-null svgPath makes getTexture pick the GlTexture file constructor over
     * resourceId.
     */
    public SvgEntry(final int key, final String svgPath, final float scale,
        final boolean rgb565) {
        super(key, rgb565);
        this.svgPath = svgPath;
        this.scale = scale;
    }
  }

  /**
   * Options shared by all entries. In getTexture() only SvgEntry applies the noise, reload and
   * wrap settings.
   */
  public static class TextureEntry {
    protected int key;
    protected boolean rgb565;
    protected boolean noise;
    protected float noiseScaleX;
    protected float noiseScaleY;
    protected int noiseSeed;
    protected boolean reloadRequested;
    /**
     * A negative value makes getTexture mark an SVG texture mirrored; zero or a positive value
     * keeps plain repeat.
     */
    protected int wrapMode;
    protected float translateX;
    protected float scaleX;
    protected float translateY;
    protected float scaleY;

    public TextureEntry(final int key, final boolean rgb565) {
      this.rgb565 = false;
      this.noise = false;
      this.noiseScaleX = 0.0f;
      this.noiseScaleY = 1.0f;
      this.noiseSeed = 0;
      this.reloadRequested = false;
      this.wrapMode = 0;
      this.translateX = 0.0f;
      this.scaleX = 1.0f;
      this.translateY = 0.0f;
      this.scaleY = 1.0f;
      this.key = key;
      this.rgb565 = rgb565;
    }

    public final void requestReload() {
        this.reloadRequested = true;
      }

    public final void setNoise(final float noiseScaleX, final float noiseScaleY, final int noiseSeed) {
        this.noise = true;
        this.noiseScaleX = noiseScaleX;
        this.noiseScaleY = noiseScaleY;
        this.noiseSeed = noiseSeed;
      }

    public final void setWrapMode(final int mode) {
        this.wrapMode = mode;
      }

    public final boolean hasNoise() {
        return this.noise;
      }

    public final float getNoiseScaleX() {
        return this.noiseScaleX;
      }

    public final float getNoiseScaleY() {
        return this.noiseScaleY;
      }

    public final int getNoiseSeed() {
        return this.noiseSeed;
      }

    public final boolean isReloadRequested() {
        return this.reloadRequested;
      }

    public final int getWrapMode() {
        return this.wrapMode;
      }
  }

  /**
   * SparseArray keyed by each entry's key; put replaces any entry already stored under the same
   * key.
   */
  protected SparseArray<TextureEntry> entries;

  public TextureRegistry() {
    this.entries = new SparseArray<>();
  }

  @Override
  public final TextureSource getTexture(final int key) throws TextureException {
    TextureSource rc = null;
    final TextureEntry source = this.entries.get(key);
    if (source == null) {
      throw new TextureException("Texture resource " + key + " not registered");
    }
    if (source instanceof ResourceEntry) {
      final ResourceEntry resource = (ResourceEntry)source;
      rc = new GlTexture(resource.resourceId, resource.mipmap, resource.rgb565);
    }
    else if (source instanceof SvgEntry) {
      final SvgEntry svg = (SvgEntry)source;
      GlTexture texture;
      if (svg.svgPath != null) {
        texture = new GlTexture(svg.svgPath, svg.scale, svg.rgb565);
      }
      else {
        texture = new GlTexture(svg.resourceId, svg.scale, svg.rgb565);
      }
      if (svg.hasNoise()) {
        texture.setNoise(svg.getNoiseScaleX(), svg.getNoiseScaleY(), svg.getNoiseSeed());
      }
      if (svg.isReloadRequested()) {
        texture.markForReload();
      }
      // Only the sign matters here: any negative mode selects GL_MIRRORED_REPEAT when the texture
      // loads without mipmaps.
      if (svg.getWrapMode() < 0) {
        texture.mirrored = true;
      }
      rc = texture;
    }
    return rc;
  }

  /**
   * Uses the key stored in the entry itself, so registering another entry with that key replaces
   * this one.
   */
  public final void register(final TextureEntry source) {
    this.entries.put(source.key, source);
  }
}
