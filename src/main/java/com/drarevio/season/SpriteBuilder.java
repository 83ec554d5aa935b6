/*
 * Turns the entries of an Animation into textured quad scene nodes and, on each frame, queues draw
 * commands that show or hide them and place, rotate and size them. loadAnimation queues detaching
 * of the previous nodes from their parents and registers one texture per entry. It then creates a
 * disabled QuadMesh node per entry, queues its attachment to one of four parents, and records the
 * node in spriteMap by entry position. update can rerun that load, advances the animation and
 * calls updateSprite either for every entry or only for entries whose inputs changed. No scene
 * state is changed directly; every effect is appended to the caller's command list, and position,
 * size and rotation are scratch fields reused on each call.
 */
package com.drarevio.season;

import android.util.SparseArray;

import com.drarevio.render.R;
import com.drarevio.render.math.Quaternion;
import com.drarevio.render.scene.AttachCommand;
import com.drarevio.render.scene.DrawCommand;
import com.drarevio.render.scene.EffectFactory;
import com.drarevio.render.scene.GlProgram;
import com.drarevio.render.scene.PointLightFactory;
import com.drarevio.render.scene.QuadMesh;
import com.drarevio.render.scene.RenderScene;
import com.drarevio.render.scene.ScaleCommand;
import com.drarevio.render.scene.SceneNode;
import com.drarevio.render.scene.TextureRegistry;
import com.drarevio.utils.MathUtils;
import com.drarevio.utils.crypto.ResourceStrings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public final class SpriteBuilder {
   /**
    * Maps an entry's position in animation.entries to the node built for it; updateSprite finds
    * nodes here by entry.index.
    */
   private SpriteMap spriteMap = new SpriteMap();
   private RenderScene scene = null;
   public SceneNode baseLayer = new SceneNode();
   public SceneNode unlitLayer = new SceneNode();
   public SceneNode frontLayer = new SceneNode();
   /**
    * These three sets record which parent each node was attached to, so a later load detaches it
    * from the same parent; a node in none of them went to baseLayer.
    */
   private HashSet<SceneNode> backSprites = new HashSet<>();
   private HashSet<SceneNode> frontSprites = new HashSet<>();
   private HashSet<SceneNode> unlitSprites = new HashSet<>();
   private Animation animation = null;
   /**
    * Pixels per thousandth of the larger screen side, used for sprite and texture sizes.
    */
   public float scale = 1.0F;
   private double[] position = new double[3];
   private Quaternion rotation = new Quaternion();
   /**
    * Only x and y are overwritten per sprite, so the z scale stays 1.0.
    */
   private double[] size = new double[]{1.0D, 1.0D, 1.0D};
   public int screenSize = 1;
   /**
    * When set, the next update reruns loadAnimation with the stored animation, prefix and limit
    * before drawing.
    */
   public boolean needsReload = false;
   private Class imageClass = null;
   private String imagePrefix = null;
   /**
    * Image numbers up to this value are read as bundled resources; larger ones are loaded from
    * imagePrefix.
    */
   private int frameLimit = 1000;
   /**
    * Forces every entry to be updated on the next update; update clears it after one pass, but
    * only while an animation is loaded.
    */
   public boolean drawAll = true;
   public int surfaceWidth = 1;
   public int surfaceHeight = 1;

   public SpriteBuilder(RenderScene scene, Class imageClass) {
      this.scene = scene;
      this.screenSize = Math.max(MathUtils.getScreenWidth(), MathUtils.getScreenHeight());
      // Integer size divided by a float constant, so a 1080 x 2340 screen gives screenSize 2340
      // and scale 2.34.
      this.scale = this.screenSize / 1000.0F;
      this.imageClass = imageClass;
   }

   /**
    * Does nothing for an entry with no node; otherwise decides visibility, queues an effect
    * command only when it differs from entry.shown, and for visible sprites queues one transform
    * command.
    */
   private void updateSprite(DayEntry entry, ArrayList<DrawCommand> commands, TrackedIntMap values) {
      SceneNode node = this.spriteMap.sprites.get(entry.index);
      if(node != null) {
         boolean visible = true;
         if(entry.hasVisibility()) {
            visible = entry.isVisible();
         }

         // The limit tests apply only when the entry is still visible; both limits are strict, so
         // with lower 2 and upper 5 a value of 3 shows the sprite and a value of 5 hides it.
         if(visible && entry.hasFieldIndex()) {
            float value = values.getValue(entry.getFieldIndex());
            if(entry.hasLowerLimit()) {
               if(entry.getLowerLimit() < value) {
                  visible = true;
               } else {
                  visible = false;
               }
            }

            if(visible && entry.hasUpperLimit()) {
               if(entry.getUpperLimit() > value) {
                  visible = true;
               } else {
                  visible = false;
               }
            }

            if(visible && entry.hasExactValue()) {
               if(entry.getExactValue() == value) {
                  visible = true;
               } else {
                  visible = false;
               }
            }
         }

         // entry.shown remembers the last state sent, so an unchanged visibility produces no
         // command.
         if(visible != entry.shown) {
            commands.add(EffectFactory.obtain().create(node, visible));
            entry.shown = visible;
         }

         Quaternion appliedRotation;
         // Hidden sprites get no transform, so their last position and size are left as they were.
         if(visible) {
            boolean snapToPixel = entry.snapsToPixel();
            appliedRotation = null;
            this.position[0] = entry.getX();
            this.position[1] = entry.getY();
            this.position[2] = entry.getDepth();
            // The shift is value times factor, clamped to [min, max]; value 10, factor 0.01 and
            // max 0.05 give 0.1, cut to 0.05.
            if(entry.hasXShiftIndex()) {
               this.position[0] += Math.max(Math.min(values.getValue(entry.getXShiftIndex()) * entry.getXShiftFactor(), entry.getXShiftMax()), entry.getXShiftMin());
            }

            if(entry.hasYShiftIndex()) {
               this.position[1] += Math.max(Math.min(values.getValue(entry.getYShiftIndex()) * entry.getYShiftFactor(), entry.getYShiftMax()), entry.getYShiftMin());
            }

            // Positions are fractions of the larger screen side, so x 0.25 on a 2000-pixel screen
            // becomes 500; depth is not scaled.
            this.position[0] *= this.screenSize;
            this.position[1] *= this.screenSize;
            // The int cast truncates toward zero, so 500.7 becomes 500.5 and -3.2 becomes -2.5.
            if(snapToPixel) {
               // centre on the pixel
               this.position[0] = (int)this.position[0] + 0.5F;
               this.position[1] = (int)this.position[1] + 0.5F;
            }

            this.size[0] = entry.width * this.scale;
            this.size[1] = entry.height * this.scale;
            // The sign of repeat does not affect size; -3 and 3 both triple it, and 0 leaves it
            // unchanged.
            if(entry.getRepeat() != 0) {
               int repeat = Math.abs(entry.getRepeat());
               this.size[0] *= repeat;
               this.size[1] *= repeat;
            }

            // An explicit scale takes precedence, so aspect correction applies only to entries
            // without one.
            if(entry.hasScale()) {
               this.size[0] *= entry.getScaleX();
               this.size[1] *= entry.getScaleY();
            } else if(entry.isAspectCorrected()) {
               int screenWidth = MathUtils.getScreenWidth();
               int screenHeight = MathUtils.getScreenHeight();
               // A zero screen dimension skips correction; on a 1080 x 1920 screen the ratio is
               // 0.5625 and only the width shrinks.
               if(screenWidth != 0 && screenHeight != 0) {
                  if(screenWidth < screenHeight) {
                     float ratio = (float)screenWidth / (float)screenHeight;
                     this.size[0] *= ratio;
                     int repeat = entry.getRepeat();
                     // The signed repeat times the ratio is sent for the first component, with the
                     // shorter axis taking the ratio.
                     commands.add(ScaleCommand.obtain().create(node.getFirstComponent(), repeat * ratio, repeat));
                  } else {
                     float ratio = (float)screenHeight / (float)screenWidth;
                     this.size[1] *= ratio;
                     int repeat = entry.getRepeat();
                     commands.add(ScaleCommand.obtain().create(node.getFirstComponent(), repeat, repeat * ratio));
                  }
               }
            }

            // Width and height are multiplied by a value times a factor, clamped to [min, max].
            if(entry.hasWidthScaleIndex()) {
               this.size[0] *= Math.max(Math.min(values.getValue(entry.getWidthScaleIndex()) * entry.getWidthScaleFactor(), entry.getWidthScaleMax()), entry.getWidthScaleMin());
            }

            if(entry.hasHeightScaleIndex()) {
               this.size[1] *= Math.max(Math.min(values.getValue(entry.getHeightScaleIndex()) * entry.getHeightScaleFactor(), entry.getHeightScaleMax()), entry.getHeightScaleMin());
            }

            // Rotation is set only when the entry has one; otherwise appliedRotation stays null
            // and the transform carries no rotation.
            if(entry.hasRotation()) {
               float angle = entry.getRotation();
               if(entry.hasTurnIndex()) {
                  angle += Math.max(Math.min(values.getValue(entry.getTurnIndex()) * entry.getTurnFactor(), entry.getTurnMax()), entry.getTurnMin());
               }

               // rotation about the z axis as a unit quaternion
               Quaternion quaternion = this.rotation;
               // The angle is used as radians with no conversion, so pi/2 gives z and w of about
               // 0.7071.
               double radians = angle;
               double sin = Math.sin(radians / 2.0D);
               quaternion.values[0] = 0.0D * sin;
               quaternion.values[1] = 0.0D * sin;
               quaternion.values[2] = sin * 1.0D;
               quaternion.values[3] = Math.cos(radians / 2.0D);
               appliedRotation = this.rotation;
            }

            PointLightFactory transform = PointLightFactory.obtain();
            double[] position = this.position;
            double[] size = this.size;
            transform.reset();
            transform.node = node;
            transform.hasPosition = true;
            // Position and size are copied into the transform, so the scratch arrays can be reused
            // for the next sprite.
            System.arraycopy(position, 0, transform.position, 0, 3);
            if(appliedRotation != null) {
               transform.hasRotation = true;
               transform.rotation.set(appliedRotation);
            }

            // size is always the field's array here, so every visible sprite gets a scale.
            if(size != null) {
               transform.hasScale = true;
               System.arraycopy(size, 0, transform.scale, 0, 3);
            }

            commands.add(transform);
         }
      }

   }

   /**
    * The reload runs first so its detach and attach commands precede the transforms in the list,
    * and so updateSprite looks up the newly built nodes.
    */
   public final void update(double time, ArrayList<DrawCommand> commands, TrackedIntMap values) {
      if(this.needsReload) {
         this.needsReload = false;
         this.loadAnimation(this.animation, this.imagePrefix, this.frameLimit, commands);
      }

      if(this.animation != null) {
         // The animation is advanced before any sprite is read, so entries reflect the given time.
         this.animation.update(time);
         int keyIndex;
         int key;
         int entryIndex;
         // The full pass updates every entry in array order, whatever changed.
         if(this.drawAll) {
            for(entryIndex = 0; entryIndex < this.animation.entries.length; ++entryIndex) {
               this.updateSprite(this.animation.entries[entryIndex], commands, values);
            }
         } else {
            // The incremental pass updates entries listed under each changed key, then all entries
            // from getMultiStop.
            ArrayList<Integer> changedKeys = values.changedKeys;
            HashSet<DayEntry> animatedSet = this.animation.getMultiStopSet();

            // entries depending on a changed value; animated ones are updated below anyway
            for(keyIndex = 0; keyIndex < changedKeys.size(); ++keyIndex) {
               key = changedKeys.get(keyIndex).intValue();
               LinkedList<DayEntry> dependents = this.animation.getByIndex(key);
               if(dependents != null) {
                  for(int dependentIndex = 0; dependentIndex < dependents.size(); ++dependentIndex) {
                     DayEntry dependent = dependents.get(dependentIndex);
                     // Entries in the multi-stop set are skipped here because the loop below
                     // updates them anyway.
                     if(!animatedSet.contains(dependent)) {
                        this.updateSprite(dependent, commands, values);
                     }
                  }
               }
            }

            ArrayList<DayEntry> animatedEntries = this.animation.getMultiStop();

            for(entryIndex = 0; entryIndex < animatedEntries.size(); ++entryIndex) {
               this.updateSprite(animatedEntries.get(entryIndex), commands, values);
            }
         }

         // Set only when an animation is present, so with none loaded the next load is still drawn
         // in full.
         this.drawAll = false;
      }

   }

   /**
    * Stores prefix and limit for later reloads, queues detaching of every existing node and then
    * builds new ones; a null animation leaves nothing loaded.
    */
   public final void loadAnimation(Animation animation, String prefix, int limit, ArrayList<DrawCommand> commands) {
      SparseArray<SceneNode> sprites = this.spriteMap.sprites;
      this.frameLimit = limit;
      this.imagePrefix = prefix;
      if(sprites != null) {
         for(int spriteIndex = 0; spriteIndex < sprites.size(); ++spriteIndex) {
            SceneNode oldNode = sprites.valueAt(spriteIndex);
            // The checks mirror the attachment choice further down, so each node is detached from
            // the parent that received it.
            if(this.backSprites.contains(oldNode)) {
               commands.add(AttachCommand.obtain().create(this.scene, oldNode, false));
            } else if(this.frontSprites.contains(oldNode)) {
               commands.add(AttachCommand.obtain().create(this.frontLayer, oldNode, false));
            } else if(this.unlitSprites.contains(oldNode)) {
               commands.add(AttachCommand.obtain().create(this.unlitLayer, oldNode, false));
            } else {
               commands.add(AttachCommand.obtain().create(this.baseLayer, oldNode, false));
            }
         }
      }

      // The sets and map are cleared after the detach commands are queued, since those commands
      // are chosen by membership.
      this.backSprites.clear();
      this.frontSprites.clear();
      this.unlitSprites.clear();
      this.spriteMap.sprites.clear();
      this.animation = animation;
      if(animation != null) {
         for(int entryIndex = 0; entryIndex < animation.entries.length; ++entryIndex) {
            DayEntry entry = animation.entries[entryIndex];
            // New nodes start disabled, so clearing shown makes the first updateSprite queue an
            // effect for visible entries.
            entry.shown = false;
            String path;
            // images up to the limit are bundled and looked up by field name, the rest load from the prefix
            if(entry.descriptor.image <= limit) {
               try {
                  // Image 12 reads the static int field img12 of imageClass; a missing or
                  // inaccessible field prints a stack trace and registers no texture, but the node
                  // is still built.
                  int resourceId = this.imageClass.getField("img" + String.valueOf(entry.descriptor.image)).getInt(null);
                  float textureScale = this.scale;
                  if(entry.descriptor.density != 1.0F) {
                     // Density divides the texture scale, so scale 2.0 and density 2.0 give 1.0.
                     textureScale /= entry.descriptor.density;
                  }

                  TextureRegistry.SvgEntry texture = new TextureRegistry.SvgEntry(entry.descriptor.image, resourceId, textureScale, entry.descriptor.rgb565);
                  if(entry.hasNoise()) {
                     texture.setNoise(entry.getNoiseScaleX(), entry.getNoiseScaleY(), entry.getNoiseSeed());
                  }

                  if(entry.isAspectCorrected()) {
                     // Aspect-corrected textures request a reload.
                     texture.requestReload();
                  }

                  // The wrap mode receives the signed repeat, while the mesh below uses its
                  // absolute value.
                  texture.setWrapMode(entry.getRepeat());
                  this.scene.getTextureRegistry().register(texture);
               } catch (NoSuchFieldException e) {
                  e.printStackTrace();
               } catch (IllegalAccessException e) {
                  e.printStackTrace();
               }
            } else {
               // The path joins the prefix, resource string 6, the image number and resource
               // string 7; this branch does not apply density.
               path = prefix + ResourceStrings.getInstance().getString(6) + entry.descriptor.image + ResourceStrings.getInstance().getString(7);
               TextureRegistry.SvgEntry texture = new TextureRegistry.SvgEntry(entry.descriptor.image, path, this.scale, entry.descriptor.rgb565);
               if(entry.hasNoise()) {
                  texture.setNoise(entry.getNoiseScaleX(), entry.getNoiseScaleY(), entry.getNoiseSeed());
               }

               if(entry.isAspectCorrected()) {
                  texture.requestReload();
               }

               texture.setWrapMode(entry.getRepeat());
               this.scene.getTextureRegistry().register(texture);
            }

            // Unlit sprites use TexNoLight2. A nonzero layer forces TexNoLight, and
            // masked overrides both.
            GlProgram.Kind kind = entry.descriptor.unlit ? GlProgram.Kind.TexNoLight2 : GlProgram.Kind.TexNoLight;
            if(entry.getLayer() != 0) {
               kind = GlProgram.Kind.TexNoLight;
            }

            if(entry.descriptor.masked) {
               kind = GlProgram.Kind.TexMask;
            }

            SceneNode node = new SceneNode();
            DayDescriptor.Kind shape = entry.getKind();
            int meshId;
            // Each 5x5 shape selects its own vertex resource; Unspecified and any other kind use
            // the plain rectangle.
            switch(shape) {
            case Unspecified:
               meshId = R.raw.rect_v;
               break;
            case Rect5x5_0_0:
               meshId = R.raw.rect5x5_0_0_v;
               break;
            case Rect5x5_0_1:
               meshId = R.raw.rect5x5_0_1_v;
               break;
            case Rect5x5_0_2:
               meshId = R.raw.rect5x5_0_2_v;
               break;
            case Rect5x5_0_3:
               meshId = R.raw.rect5x5_0_3_v;
               break;
            case Rect5x5_0_4:
               meshId = R.raw.rect5x5_0_4_v;
               break;
            case Rect5x5_1_0:
               meshId = R.raw.rect5x5_1_0_v;
               break;
            case Rect5x5_1_1:
               meshId = R.raw.rect5x5_1_1_v;
               break;
            case Rect5x5_1_2:
               meshId = R.raw.rect5x5_1_2_v;
               break;
            case Rect5x5_1_3:
               meshId = R.raw.rect5x5_1_3_v;
               break;
            case Rect5x5_1_4:
               meshId = R.raw.rect5x5_1_4_v;
               break;
            case Rect5x5_2_0:
               meshId = R.raw.rect5x5_2_0_v;
               break;
            case Rect5x5_2_1:
               meshId = R.raw.rect5x5_2_1_v;
               break;
            case Rect5x5_2_2:
               meshId = R.raw.rect5x5_2_2_v;
               break;
            case Rect5x5_2_3:
               meshId = R.raw.rect5x5_2_3_v;
               break;
            case Rect5x5_2_4:
               meshId = R.raw.rect5x5_2_4_v;
               break;
            case Rect5x5_3_0:
               meshId = R.raw.rect5x5_3_0_v;
               break;
            case Rect5x5_3_1:
               meshId = R.raw.rect5x5_3_1_v;
               break;
            case Rect5x5_3_2:
               meshId = R.raw.rect5x5_3_2_v;
               break;
            case Rect5x5_3_3:
               meshId = R.raw.rect5x5_3_3_v;
               break;
            case Rect5x5_3_4:
               meshId = R.raw.rect5x5_3_4_v;
               break;
            case Rect5x5_4_0:
               meshId = R.raw.rect5x5_4_0_v;
               break;
            case Rect5x5_4_1:
               meshId = R.raw.rect5x5_4_1_v;
               break;
            case Rect5x5_4_2:
               meshId = R.raw.rect5x5_4_2_v;
               break;
            case Rect5x5_4_3:
               meshId = R.raw.rect5x5_4_3_v;
               break;
            case Rect5x5_4_4:
               meshId = R.raw.rect5x5_4_4_v;
               break;
            default:
               meshId = R.raw.rect_v;
               break;
            }

            QuadMesh mesh = new QuadMesh(kind, meshId, entry.descriptor.image);
            int repeat = Math.abs(entry.getRepeat());
            // The mesh repeats its texture the same number of times on both axes, ignoring the
            // sign.
            mesh.setRepeat(repeat, repeat);
            mesh.setNode(node);
            node.components.add(mesh);
            // Nodes stay disabled until updateSprite queues an effect that shows them.
            node.setEnabled(false);
            // A negative layer attaches to the scene itself, a positive one to frontLayer, and
            // layer 0 to unlitLayer or baseLayer depending on the unlit flag.
            if(entry.descriptor.layer < 0) {
               this.backSprites.add(node);
               commands.add(AttachCommand.obtain().create(this.scene, node, true));
            } else if(entry.descriptor.layer > 0) {
               this.frontSprites.add(node);
               commands.add(AttachCommand.obtain().create(this.frontLayer, node, true));
            } else if(entry.descriptor.unlit) {
               this.unlitSprites.add(node);
               commands.add(AttachCommand.obtain().create(this.unlitLayer, node, true));
            } else {
               commands.add(AttachCommand.obtain().create(this.baseLayer, node, true));
            }

            // The key is the entry's array position, which updateSprite expects to equal
            // entry.index.
            this.spriteMap.sprites.put(entryIndex, node);
         }
      }

   }
}
