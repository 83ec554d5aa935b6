/*
 * Drives an animated, weather-aware wallpaper scene: it queues draw commands into a RenderScene
 * and feeds a SpriteBuilder with animation keyframes and integer uniforms. init must run first,
 * because it creates the two calendars that ForecastUpdater and updateForecast use. start loads
 * theme data for the stored location key, places lights and forces a first forecast pass. After
 * that, render runs once per frame: it advances the animation time, runs the fade-in, re-evaluates
 * the season band every 10 seconds and passes the uniform map to the layers. onUpdate copies new
 * forecast data while holding the forecast object's lock, the same lock ForecastUpdater takes
 * while it turns that data into per-day uniform entries.
 */
package com.drarevio.liveweather;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.Matrix;

import com.drarevio.liveweather.ResourceIds.DrawableIds;
import com.drarevio.liveweather.WallpaperRenderer.Settings;
import com.drarevio.liveweather.WeatherSettings.DateOrder;
import com.drarevio.liveweather.WeatherSettings.OffsetListener;
import com.drarevio.liveweather.WeatherSettings.TempUnit;
import com.drarevio.liveweather.WeatherSettings.TextMode;
import com.drarevio.liveweather.WidgetFields.Field;
import com.drarevio.render.engine.GlRenderer;
import com.drarevio.render.engine.RenderThread.InputEvent;
import com.drarevio.render.engine.Renderer.RendererHost;
import com.drarevio.render.engine.Renderer.ViewComponent;
import com.drarevio.render.math.Projection;
import com.drarevio.render.scene.AttachCommand;
import com.drarevio.render.scene.EffectFactory;
import com.drarevio.render.scene.FadeFactory;
import com.drarevio.render.scene.PointLightFactory;
import com.drarevio.render.scene.ProjectionFactory;
import com.drarevio.render.scene.RenderScene;
import com.drarevio.render.scene.RenderableFactory;
import com.drarevio.render.scene.DrawCommand;
import com.drarevio.season.Animation;
import com.drarevio.season.DayDescriptor;
import com.drarevio.season.DayEntry;
import com.drarevio.season.SeasonTable;
import com.drarevio.season.SpriteBuilder;
import com.drarevio.season.TrackedIntMap;
import com.drarevio.utils.BuildFlags;
import com.drarevio.utils.MathUtils;
import com.drarevio.utils.ui.AppContextHolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Callbacks from RendererHost and the offset listener are registered in start and removed in
 * dispose, so this instance only receives them between those two calls.
 */
public final class WeatherRenderer extends GlRenderer implements RendererHost.RendererCallback, OffsetListener {
	//Rendering engine
	private RenderScene scene = null;
    /**
     * Created in init and used by every draw path, so no method that touches layers may run before
     * init.
     */
    private SpriteBuilder layers = null;
    
    //Precomputed values
    private double timeOffset = 0.0;
    private Projection projection = new Projection();
    /**
     * Per-frame increment of timeOffset while animating; applyTimeOfDay replaces it with
     * MathUtils.getTimeStep or with 0.
     */
    private double timeStep = 0.0032;
    
    //Transitions
    private boolean transitioning = false;
    /**
     * Set to 4 by start; render counts it down and starts the fade when it reaches 0.
     */
    private int transitionFrames = 0;
    private long transitionStart = 0;
    
    //Properties
    private Random random = new Random();
    /**
     * True when applyTimeOfDay received at least 36000 seconds; when false the view is not
     * rendered continuously, so several paths call requestRender by hand.
     */
    boolean animating = true;
    Calendar utcCalendar = null;
    Calendar localCalendar = null;
    String cachePath = "";
    SeasonTable dataModel = new SeasonTable();
    private SeasonTable.Cursor cursor = new SeasonTable.Cursor();
    private SeasonTable.Band currentDay = null;
    /**
     * Starts at 0, so the first render after init always calls updateForecast, because the
     * 10-second gap is already exceeded.
     */
    private long lastUpdateMillis = 0;
    int dayOfYear = 0;
    long lastRefreshMillis = 0;
    /**
     * Starts as "undef", so the first start reloads theme data unless the stored code is that same
     * string.
     */
    private String locationKey = "undef"; //hnm code or "default"
    /**
     * Base of dt in render; timeOffset is measured in seconds from this value.
     */
    private long lastTimeMillis = 0; //Animation start time in millis
    int shapeSize = 0;
    /**
     * Stays 999 for stored themes; only the "default" layout in start replaces it with the
     * generated variant.
     */
    int styleId = 999;
    
    //Uniform update
    TrackedIntMap uniforms = new TrackedIntMap();
    WeatherData forecast = new WeatherData();
    TempUnit tempUnit = TempUnit.Celsius;
    DateOrder dateFormat = DateOrder.MM_DD;
    TextMode iconStyle = TextMode.Text;
    boolean showDate = true;
    boolean showWeekday = true;
    private ForecastUpdater refreshTask = new ForecastUpdater();
    /**
     * Frames left in which render still requests a redraw after a forecast refresh while not
     * animating.
     */
    int redrawFrames = 0;
    
    //Light position
	private double[] lightOffset = {0.0, 0.0, 0.0};
	/**
	 * Only the x and y entries are ever written; z keeps offset 0 and scale 1.
	 */
	private double[] lightScale = {1.0, 1.0, 1.0};
	private LightUpdater lightTask = new LightUpdater();
		
	/**
	 * Carries the latest values from setLightPosition to the host thread; a second call before the
	 * post runs overwrites them, so only the newest position is applied.
	 */
	private final class LightUpdater implements Runnable {
		float zoom = 1.0f;
		float offsetX = 0.0f;
		float offsetY = 0.0f;
		@Override
		public final void run() {
			addLightNodes(zoom, offsetX, offsetY);
		}
	}
	
	//Writes updated forecast data to the uniform map.
	private final class ForecastUpdater implements Runnable {
		@Override
		public final void run() {
			synchronized(forecast) {
				long time = System.currentTimeMillis();
				
				//Find first forecast day to display in the widget
				int skipDays = 0;
				// With no forecast entries skipDays stays 0 and the data-valid test below fails.
				if(forecast.forecast != null && forecast.forecast.length != 0) {
					int first = forecast.forecast[0].daytime;
					// Worked example: 90000 seconds since the update plus elapsedTime 0 gives
					// 86400, which divided by 21600 is 4; subtracting 4 / 4 leaves 3. If the first
					// entry's daytime is 1, skipDays is 2; a negative result is clamped to 0.
					int daysElapsed = (int) ((time - forecast.updateTime) / 1000 + forecast.elapsedTime - 60 * 60);
					daysElapsed /= 24 * 60 * 60 / 4;
					daysElapsed = daysElapsed - daysElapsed / 4;
					skipDays = daysElapsed - first;
					if(skipDays < 0) {
						skipDays = 0;
					}
				}
				boolean dataValid = forecast.dataValid;
				if(dataValid) {
					// Valid data needs at least three entries left after skipping, e.g. length 5
					// with skipDays 2 passes, but skipDays 3 fails and every slot is reset.
					dataValid = forecast.forecast != null && forecast.forecast.length - skipDays >= 3;
				}
				
				uniforms.put(Field.DataValid.ordinal(), dataValid ? 1 : 0);
				uniforms.put(Field.Scalable.ordinal(), (((Settings) config).previewMode && dataModel.isLooping()) ? 1 : 0);
				
				localCalendar.setTimeInMillis(time);
				dayOfYear = localCalendar.get(Calendar.DAY_OF_YEAR);
				
				if(dataValid && forecast.forecast != null) { 
					boolean buildFlag = BuildFlags.isAltBuild();
					// Fills up to three slots, also limited by dataModel.getDegree() and by the
					// entries left; skipDays moves forward with index, so slot n reads entry
					// skipDays + n.
					for(int index = 0; index < 3 && index < dataModel.getDegree() && skipDays < forecast.forecast.length; index++, skipDays++) {
						//Write the structured data as integer uniforms
						WeatherData.ForecastDay dayF = forecast.forecast[skipDays];
						if(!showDate) {
							if(index == 0) {
								uniforms.put(Field.FirstDayOffset.ordinal(), -1);
							}
							uniforms.put(Field.DateEl0.ordinal() + index * 100, -1);
							uniforms.put(Field.DateEl1.ordinal() + index * 100, -1);
							uniforms.put(Field.DateEl2.ordinal() + index * 100, -1);
							uniforms.put(Field.DateEl3.ordinal() + index * 100, -1);
							uniforms.put(Field.DateEl4.ordinal() + index * 100, -1);
							uniforms.put(Field.DateEl5.ordinal() + index * 100, -1);
						}
						else {
							// `day` is in seconds.
							utcCalendar.setTimeInMillis(dayF.day * 1000);
							if(index == 0) {
								// Worked example: forecast day 1 seen on local day 365 gives -364;
								// adding the maximum day of year (366 for a Gregorian calendar)
								// gives 2, then capped at 2. A positive difference is written
								// without a cap.
								int firstDayOffset = utcCalendar.get(Calendar.DAY_OF_YEAR) - dayOfYear;
								if(firstDayOffset < 0) {
									firstDayOffset += localCalendar.getMaximum(Calendar.DAY_OF_YEAR);
									firstDayOffset = Math.min(firstDayOffset, 2);
								}
								if(buildFlag) {
									firstDayOffset += 2;
								}
								uniforms.put(Field.FirstDayOffset.ordinal(), firstDayOffset);
							}
							if(dateFormat == DateOrder.MM_DD) {
								// MM_DD writes one digit per element; for November 7 the elements
								// are 1, 1, 10, 0, 7, -1, with -1 leaving the sixth element unset.
								uniforms.put(Field.DateEl0.ordinal() + index * 100, (utcCalendar.get(Calendar.MONTH) + 1) / 10);
								uniforms.put(Field.DateEl1.ordinal() + index * 100, (utcCalendar.get(Calendar.MONTH) + 1) % 10);
								uniforms.put(Field.DateEl2.ordinal() + index * 100, 10);
								uniforms.put(Field.DateEl3.ordinal() + index * 100, utcCalendar.get(Calendar.DAY_OF_MONTH) / 10);
								uniforms.put(Field.DateEl4.ordinal() + index * 100, utcCalendar.get(Calendar.DAY_OF_MONTH) % 10);
								uniforms.put(Field.DateEl5.ordinal() + index * 100, -1);
							}
							else {
								// For November 7 in the other order the elements are 0, 7, 11, 1,
								// 1, 11.
								uniforms.put(Field.DateEl0.ordinal() + index * 100, utcCalendar.get(Calendar.DAY_OF_MONTH) / 10);
								uniforms.put(Field.DateEl1.ordinal() + index * 100, utcCalendar.get(Calendar.DAY_OF_MONTH) % 10);
								uniforms.put(Field.DateEl2.ordinal() + index * 100, 11);
								uniforms.put(Field.DateEl3.ordinal() + index * 100, (utcCalendar.get(Calendar.MONTH) + 1) / 10);
								uniforms.put(Field.DateEl4.ordinal() + index * 100, (utcCalendar.get(Calendar.MONTH) + 1) % 10);
								uniforms.put(Field.DateEl5.ordinal() + index * 100, 11);
							}
						}
						if(!showWeekday) {
							uniforms.put(Field.DayOfWeek.ordinal() + index * 100, -1);
						}
						else {
							utcCalendar.setTimeInMillis(dayF.day * 1000);
							int dayOfWeek = 0;
							// Maps Monday to Sunday onto 0 to 6; with the build flag the range
							// becomes 7 to 13.
							switch(utcCalendar.get(Calendar.DAY_OF_WEEK)) {
							case Calendar.MONDAY: dayOfWeek = 0; break;
							case Calendar.TUESDAY: dayOfWeek = 1; break;
							case Calendar.WEDNESDAY: dayOfWeek = 2; break;
							case Calendar.THURSDAY: dayOfWeek = 3; break;
							case Calendar.FRIDAY: dayOfWeek = 4; break;
							case Calendar.SATURDAY: dayOfWeek = 5; break;
							case Calendar.SUNDAY: dayOfWeek = 6; break;
							}
							if(buildFlag) {
								dayOfWeek += 7;
							}
							uniforms.put(Field.DayOfWeek.ordinal() + index * 100, dayOfWeek);
						}
						
						// Text mode adds 3 only with the build flag; Symbol mode always adds 6;
						// other modes keep the raw daytime.
						int daytime = dayF.daytime;
						if(buildFlag && iconStyle == TextMode.Text) {
							daytime += 3;
						}
						if(iconStyle == TextMode.Symbol) {
							daytime += 6;
						}
						uniforms.put(Field.Daytime.ordinal() + index * 100, daytime);
						
						float f;
						int temp = 0;
						f = dayF.temp;
						temp = Math.round(f);
						// TempNorm comes from the value before any Fahrenheit step: 25.4 rounds to
						// 25, then 100 * 25 / 40 = 62; anything beyond plus or minus 40 clamps to
						// plus or minus 100.
						temp = 100 * temp / 40;
						temp = Math.max(-100, temp);
						temp = Math.min(100, temp);
						uniforms.put(Field.TempNorm.ordinal() + index * 100, temp);
						if(tempUnit == TempUnit.Fahrenheit) {
							// Worked example: 20 becomes 20 * 1.8 + 32 = 68 before rounding.
							f = f * 1.8f;
							f = f + 32.0f;
						}
						temp = Math.round(f);
						int abs = Math.abs(temp);
						uniforms.put(Field.Temp.ordinal() + index * 100, temp);
						
						// The sign is not counted: -7 gives 1 digit, -15 gives 2, and 100 or more
						// in either direction gives 3.
						int digits = 0;
						if(temp >= 0 && temp < 10) {
							digits = 1;
						} else if(temp >= 10 && temp < 100) {
							digits = 2;
						} else if(temp >= 100) {
							digits = 3;
						} else if(temp < 0 && temp > -10) {
							digits = 1;
						} else if(temp <= -10 && temp > -100) {
							digits = 2;
						} else if(temp <= -100) {
							digits = 3;
						}
						uniforms.put(Field.TempNumDigits.ordinal() + index * 100, digits);
						// For -7 this writes Temp1 = 7, Temp10 = -1 and Temp100 = -1; for 68 it
						// writes 8, 6 and -1.
						uniforms.put(Field.Temp1.ordinal() + index * 100, abs % 10);
						if(temp < 10 && temp > -10) {
							uniforms.put(Field.Temp10.ordinal() + index * 100, -1);
						}
						else {
							uniforms.put(Field.Temp10.ordinal() + index * 100, abs / 10 % 10);
						}
						if(temp < 100 && temp > -100) {
							uniforms.put(Field.Temp100.ordinal() + index * 100, -1);
						}
						else {
							uniforms.put(Field.Temp100.ordinal() + index * 100, abs / 100 % 10);
						}
						
						f = dayF.humidity;
						// Adding 0.5 and truncating rounds half up only for non-negative values;
						// -2.7 becomes -2.2 and truncates to -2.
						int humidity = (int) (f + 0.5f);
						int habs = Math.abs(humidity);
						uniforms.put(Field.Humidity.ordinal() + index * 100, humidity);
						uniforms.put(Field.Humidity1.ordinal() + index * 100, habs % 10);
						// Same digit split as the temperature: 85 gives ones 5, tens 8 and
						// hundreds -1; 100 gives 0, 0 and 1.
						if(humidity < 10 && humidity > -10) {
							uniforms.put(Field.Humidity10.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.Humidity10.ordinal() + index * 100, habs / 10 % 10);
						}
						if(humidity < 100 && humidity > -100) {
							uniforms.put(Field.Humidity100.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.Humidity100.ordinal() + index * 100, habs / 100 % 10);
						}
						
						f = dayF.cloudiness;
						// Same rounding and digit split as humidity, repeated below for wind speed
						// and wind direction.
						int clouds = (int) (f + 0.5f);
						int cabs = Math.abs(clouds);
						uniforms.put(Field.Cloudiness.ordinal() + index * 100, clouds);
						uniforms.put(Field.Cloudiness1.ordinal() + index * 100, cabs % 10);
						if(clouds < 10 && clouds > -10) {
							uniforms.put(Field.Cloudiness10.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.Cloudiness10.ordinal() + index * 100, cabs / 10 % 10);
						}
						if(clouds < 100 && clouds > -100) {
							uniforms.put(Field.Cloudiness100.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.Cloudiness100.ordinal() + index * 100, cabs / 100 % 10);
						}
						
						f = dayF.windSpeed;
						int ws = (int) (f + 0.5f);
						int wsabs = Math.abs(ws);
						uniforms.put(Field.WindSpeed.ordinal() + index * 100, ws);
						uniforms.put(Field.WindSpeed1.ordinal() + index * 100, wsabs % 10);
						if(ws < 10 && ws > -10) {
							uniforms.put(Field.WindSpeed10.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.WindSpeed10.ordinal() + index * 100, wsabs / 10 % 10);
						}
						if(ws < 100 && ws > -100) {
							uniforms.put(Field.WindSpeed100.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.WindSpeed100.ordinal() + index * 100, wsabs / 100 % 10);
						}
						
						f = dayF.windDir;
						// A direction of 270 fills all three digits, 2 in hundreds, 7 in tens and
						// 0 in ones.
						int wd = (int) (f + 0.5f);
						int wdabs = Math.abs(wd);
						uniforms.put(Field.WindDir.ordinal() + index * 100, wd);
						uniforms.put(Field.WindDir1.ordinal() + index * 100, wdabs % 10);
						if(wd < 10 && wd > -10) {
							uniforms.put(Field.WindDir10.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.WindDir10.ordinal() + index * 100, wdabs / 10 % 10);
						}
						if(wd < 100 && wd > -100) {
							uniforms.put(Field.WindDir100.ordinal() + index * 100, -1);
						} else {
							uniforms.put(Field.WindDir100.ordinal() + index * 100, wdabs / 100 % 10);
						}
						
						int condId = dayF.condId;
						// Folds the listed codes onto a smaller set, e.g. 231 and 211 both become
						// 201 and 621 becomes 601; any other code passes through unchanged.
						switch(condId) {
						case 211: 
						case 231: condId = 201; break;
						case 210: 
						case 230: condId = 200; break;
						case 311: condId = 301; break;
						case 310: condId = 300; break;
						case 521: condId = 501; break;
						case 520: condId = 500; break;
						case 616: 
						case 621: condId = 601; break;
						case 615: 
						case 620: condId = 600; break;
						}
						// The folded code, the raw code and the raw code with a 1000 offset under
						// the build flag are all written, so each field can be read on its own.
						uniforms.put(Field.CondIdClassified.ordinal() + index * 100, condId);
						uniforms.put(Field.CondId.ordinal() + index * 100, dayF.condId);
						int offset = buildFlag ? 1000 : 0;
						uniforms.put(Field.CondIdLang.ordinal() + index * 100, dayF.condId + offset);
					}
				}
				else {
					// Invalid or missing data clears all three slots, and UpdateRequired is then
					// written again just below.
					resetUniforms();
				}
				uniforms.put(Field.UpdateRequired.ordinal(), forecast.updateRequired ? 1 : 0);
				
				// Marks the refresh time that render checks against its 10-minute limit.
				WeatherRenderer.this.lastRefreshMillis = time;
				if(!animating && surfaceView != null) {
					surfaceView.requestRender();
					// The request here plus two more from render keep a stopped view redrawing
					// until the new uniforms appear.
					WeatherRenderer.this.redrawFrames = 2;
				}
			}
		}
	}
	
	/**
	 * Worked example: 29 hours (104400 s) animates with pool size 3; 9 hours (32400 s) stops
	 * animating with pool size 2; 2 hours or less gives pool size 1.
	 */
	private void applyTimeOfDay(int seconds) {
		animating = seconds >= 36000;
		if(surfaceView != null) {
			surfaceView.setRenderContinously(animating);
		}
		for(int index = 0; index < components.size(); ++index) {
			components.get(index).apply(seconds, animating);
		}
		scene.targetPoolSize = seconds > 3600 * 2 ? (seconds <= 3600 * 10 ? 2 : 3) : 1;
		if(animating) {
			timeStep = MathUtils.getTimeStep(seconds / 3600);
		}
		else {
			timeStep = 0;
		}
	}
	
	/**
	 * Keeps the animation start time and the stored theme start time equal, saving the settings on
	 * each call.
	 */
	private void setCurrentTime(long millis) {
		lastTimeMillis = millis;
		WeatherSettings.getInstance().themeStartTime = millis;
		WeatherSettings.getInstance().save();
	}
	
	/**
	 * Computes seconds since local midnight, moves the cursor to the local day, reloads span data
	 * when the span index changes or dataUpdate is set, and rebuilds the animation only when the
	 * band at that second differs from the current one.
	 */
	private void updateForecast(long time, ArrayList<DrawCommand> commands, boolean dataUpdate) {
		localCalendar.setTimeInMillis(time);
		int dayOfYearLocal = localCalendar.get(Calendar.DAY_OF_YEAR);
		localCalendar.set(Calendar.HOUR_OF_DAY, 0);
		localCalendar.set(Calendar.MINUTE, 0);
		localCalendar.set(Calendar.SECOND, 0);
		localCalendar.set(Calendar.MILLISECOND, 0);
		int seconds = (int) ((time - localCalendar.getTimeInMillis()) / 1000);
		// Once the elapsed seconds reach the model period in days, the start time moves to today's
		// midnight.
		if(seconds >= dataModel.getPeriod() * 24 * 60 * 60) {
			setCurrentTime(localCalendar.getTimeInMillis());
		}
		// The span index is saved before advanceCursor so the comparison below can detect a move
		// to a new span.
		final int span = cursor.spanIndex;
		
		dataModel.advanceCursor(dayOfYearLocal, cursor);
		
		if(span != cursor.spanIndex || dataUpdate) {
			if(this.locationKey.equals("default")) {
				WeatherLayoutBuilder.generate(random, dataModel, cursor.spanIndex);
			} else {
				styleId = 999;
				String cd = this.locationKey;
				final File cacheDir = AppContextHolder.context.getDir(cd, Context.MODE_PRIVATE);
				String basePath = cacheDir + SfsText.getInstance().lookupText(8);
				this.cachePath = basePath;
				WallpaperConfig wc = WallpaperConfig.getInstance();
				wc.themeDir = cd;
				wc.run(1);
				wc.run(2);
				wc.run(3);
				shapeSize = wc.orientation;
				//Yields 15, or a random 16..20 when the configured value is 43
				int jitter = random.nextInt(10) + 10;
				// jitter / 10 is always 1 here, because jitter is 10 to 19, so the subtracted term
				// is always 43.
				shapeSize = (int) ((shapeSize - (jitter / 10 + 3) * 10 - 3) / (shapeSize - (jitter / 10 + 3) * 10 - 3.0001) + 0.01);
				shapeSize = (1 - shapeSize) * (random.nextInt(5) + 1) + 15;
				// A missing or unreadable span file is ignored, and the model keeps the spans it
				// already had.
				try {
					String path = SfsText.getInstance().lookupText(79) + cursor.spanIndex + SfsText.getInstance().lookupText(78);
					FileInputStream stream = new FileInputStream(basePath + path);
					DataInputStream reader = new DataInputStream(stream);
					try {
						dataModel.readSpans(reader);
					} finally {
						stream.close();
						reader.close();
					}
				} catch(IOException ex) {
				}
			}
		}
		
		SeasonTable.Band day = dataModel.bandAt(seconds, cursor);
		// Comparing by reference means a band is reloaded only when bandAt returns another object;
		// a null band keeps the current animation.
		if (day != currentDay && day != null) { //Skip update if no data
			currentDay = day;
			DayDescriptor[] keyframes = currentDay.getKeyframes();
			// Each keyframe is wrapped with its position so the Animation keeps the band's
			// keyframe order.
			DayEntry[] keys = new DayEntry[keyframes.length];
			int index = 0;
			while(index < keys.length) {
				keys[index] = new DayEntry(index, keyframes[index]);
				index++;
			}
			Animation animation = new Animation(keys);
			animation.reset(shapeSize);
			layers.loadAnimation(animation, cachePath, styleId, commands);
			// Runs the forecast refresh at once so the new layers get current uniforms.
			refreshTask.run();
		}

		lastUpdateMillis = time;
	}
	
	/**
	 * Appends one point-light command for the base layer and one for the unlit layer to the
	 * current command list, passing the same two arrays each time.
	 */
	private void addLightNodes(float zoom, float offsetX, float offsetY) {
		ArrayList<DrawCommand> commands = scene.getCurrentList();
		lightOffset[0] = MathUtils.getOffsetScaleX() * offsetX;
		lightOffset[1] = MathUtils.getOffsetScaleY() * offsetY;
		lightScale[0] = lightScale[1] = zoom;
		commands.add(PointLightFactory.obtain().create(layers.baseLayer, lightOffset, lightScale));
		commands.add(PointLightFactory.obtain().create(layers.unlitLayer, lightOffset, lightScale));
		if(!animating && surfaceView != null) {
			surfaceView.requestRender();
		}
	}
	
	/**
	 * Sentinels: -1 for digits, date elements and codes, -1000 for the whole values, and 0 for the
	 * normalized temperature and digit counts, for all three slots.
	 */
	private void resetUniforms() {
		uniforms.put(Field.DataValid.ordinal(), 0);
		uniforms.put(Field.UpdateRequired.ordinal(), 0);
		uniforms.put(Field.Scalable.ordinal(), (((Settings) config).previewMode && dataModel.isLooping()) ? 1 : 0);
		uniforms.put(Field.FirstDayOffset.ordinal(), -1);
		for(int index = 0; index < 3; index++) {
			uniforms.put(Field.DateEl0.ordinal() + index * 100, -1);
			uniforms.put(Field.DateEl1.ordinal() + index * 100, -1);
			uniforms.put(Field.DateEl2.ordinal() + index * 100, -1);
			uniforms.put(Field.DateEl3.ordinal() + index * 100, -1);
			uniforms.put(Field.DateEl4.ordinal() + index * 100, -1);
			uniforms.put(Field.DateEl5.ordinal() + index * 100, -1);
			uniforms.put(Field.Daytime.ordinal() + index * 100, -1);
			uniforms.put(Field.Temp.ordinal() + index * 100, -1000);
			uniforms.put(Field.TempNorm.ordinal() + index * 100, 0);
			uniforms.put(Field.TempNumDigits.ordinal() + index * 100, 0);
			uniforms.put(Field.Temp1.ordinal() + index * 100, -1);
			uniforms.put(Field.Temp10.ordinal() + index * 100, -1);
			uniforms.put(Field.Temp100.ordinal() + index * 100, -1);
			uniforms.put(Field.Humidity.ordinal() + index * 100, -1000);
			uniforms.put(Field.Humidity1.ordinal() + index * 100, -1);
			uniforms.put(Field.Humidity10.ordinal() + index * 100, -1);
			uniforms.put(Field.Humidity100.ordinal() + index * 100, -1);
			uniforms.put(Field.Cloudiness.ordinal() + index * 100, -1000);
			uniforms.put(Field.Cloudiness1.ordinal() + index * 100, -1);
			uniforms.put(Field.Cloudiness10.ordinal() + index * 100, -1);
			uniforms.put(Field.Cloudiness100.ordinal() + index * 100, -1);
			uniforms.put(Field.WindSpeed.ordinal() + index * 100, -1000);
			uniforms.put(Field.WindSpeed1.ordinal() + index * 100, -1);
			uniforms.put(Field.WindSpeed10.ordinal() + index * 100, -1);
			uniforms.put(Field.WindSpeed100.ordinal() + index * 100, -1);
			uniforms.put(Field.WindDir.ordinal() + index * 100, -1000);
			uniforms.put(Field.WindDir1.ordinal() + index * 100, -1);
			uniforms.put(Field.WindDir10.ordinal() + index * 100, -1);
			uniforms.put(Field.WindDir100.ordinal() + index * 100, -1);
			uniforms.put(Field.DayOfWeek.ordinal() + index * 100, -1);
			uniforms.put(Field.CondId.ordinal() + index * 100, -1);
			uniforms.put(Field.CondIdLang.ordinal() + index * 100, -1);
			uniforms.put(Field.CondIdClassified.ordinal() + index * 100, -1);
		}
	}
	
	//Called every time the GL view calls for a new frame
	@Override
	public final void render() {
		ArrayList<DrawCommand> commands = scene.getCurrentList();
		// With no command list the frame is skipped after a 16 ms pause, so this loop does not
		// spin.
		if(commands == null) {
			try {
				Thread.sleep(16); //No command list available yet
			} catch(InterruptedException ignored) {
			}
			return;
		}
		
		long nowMillis = System.currentTimeMillis();
		
		// Without this reset dt would go negative when the clock is set back before the stored
		// start time.
		if (nowMillis < lastTimeMillis) { /* Clock is before the start time: restart from today's midnight */
			localCalendar.setTimeInMillis(nowMillis);
			localCalendar.set(Calendar.HOUR_OF_DAY, 0);
			localCalendar.set(Calendar.MINUTE, 0);
			localCalendar.set(Calendar.SECOND, 0);
			localCalendar.set(Calendar.MILLISECOND, 0);
			setCurrentTime(localCalendar.getTimeInMillis());
		}
		double dt = (nowMillis - lastTimeMillis) / 1000.0;
		
		//Transitions
		if(transitionFrames > 0) {
			//Fade transition start
			transitionFrames--;
			// The fade starts on the fourth frame after start, from -0.1, and ramps to 1 over
			// one second.
			if(transitionFrames == 0) {
				transitionStart = System.currentTimeMillis();
				scene.getCurrentList().add(EffectFactory.obtain().create(layers.unlitLayer, true));
				scene.getCurrentList().add(FadeFactory.obtain().create(scene, -0.1f));
				transitioning = true;
			}
		}
		if(transitioning) {
			//Fade transition progress
			float weight = (nowMillis - transitionStart) / 1000.0f;
			if(weight > 1.0f)
				weight = 1.0f;
			scene.getCurrentList().add(FadeFactory.obtain().create(scene, weight));
			if(weight >= 1.0f) {
				//Fade transition end
				transitioning = false;
				int timeOfDay = dataModel.getDuration();
				// In preview mode a duration under 9 hours is raised to 32400 s, which is below
				// the 36000 s animation limit, so the scene stops animating; otherwise the model
				// duration is used.
				applyTimeOfDay(((Settings) config).previewMode && timeOfDay < 3600 * 9 ? 3600 * 9 : timeOfDay);
			}
		}
		
		if(animating) {
			//Advance the animation time
			timeOffset = timeOffset + timeStep;
			// Keeps timeOffset between dt and dt + 4: with dt 100 an offset of 99 becomes 100, and
			// 105 is also set back to 100.
			if(timeOffset < dt) {
				timeOffset = dt;
			}
			/* Reset when the offset runs too far ahead of the elapsed time */
			if(timeOffset > dt + 4) {
				timeOffset = dt;
			}
		}
		else {
			// A stopped scene shows the state at the real elapsed time.
			timeOffset = dt;
		}
		
		//Update the weather animation
		if(nowMillis - lastUpdateMillis > 10000) {
			updateForecast(nowMillis, commands, false);
			localCalendar.setTimeInMillis(nowMillis);
			// A refresh also runs after 10 minutes or when the local day changes, even if no new
			// band was loaded.
			if(nowMillis - lastRefreshMillis > 10 * 60 * 1000 || localCalendar.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
				refreshTask.run();
			}
		}
		
		layers.update(timeOffset, commands, uniforms);
		// Clearing after the update means the next frame's update sees only keys written after
		// this point.
		uniforms.changedKeys.clear();
		
		if(redrawFrames > 0) { //After updating the weather forecast, ensure that a few frames are drawn
			redrawFrames--;
			if(!animating && surfaceView != null) {
				surfaceView.requestRender();
			}
		}
	}
	
	@Override
	public final void setLightPosition(float zoom, float offsetX, float offsetY) {
		// Non-looping models ignore light moves; start gives them a light at zoom 1 and offset 0.
		if(dataModel.isLooping()) {
			//Queue the light update on the host
			lightTask.zoom = zoom;
			lightTask.offsetX = offsetX;
			lightTask.offsetY = offsetY;
			// After dispose `host` is null, so light updates are dropped until it is set again.
			if(host != null) {
				host.post(lightTask, true);
			}
		}
	}
	
	//Called when the surface size changes
	@Override
	public final void resize(int width, int height) {
		super.resize(width, height);
		// Centres the orthographic view on the surface with a depth range of 1 to 101; integer
		// division drops half a pixel on odd sizes.
		Matrix.orthoM(projection.projectionMatrix, 0, -width / 2, width / 2, -height / 2, height / 2, 1f, 101f);
		scene.getCurrentList().add(ProjectionFactory.obtain().create(scene.animator, projection.viewMatrix, projection.projectionMatrix));
		
		final int size = Math.max(width, height);
		SpriteBuilder builder = layers;
		
		// Sprites are scaled against the longer side: 1920 gives scale 1.92 and a reload of the
		// sprite assets.
		if(size != builder.screenSize) {
			builder.screenSize = size;
			builder.scale = builder.screenSize / 1000.0f;
			builder.needsReload = true;
		}
		if(width != builder.surfaceWidth || height != builder.surfaceHeight) {
			builder.surfaceWidth = width;
			builder.surfaceHeight = height;
			builder.drawAll = true;
		}
	}
	
	@Override
	public final void setInputEvent(InputEvent event) {
		super.setInputEvent(event);
	}
	
	@Override
	public final void init(RenderScene scene, RenderScene overlay, Resources resources, ArrayList<ViewComponent> components, RendererHost host) {
		super.init(scene, overlay, resources, components, host);
		this.scene = scene;
		layers = new SpriteBuilder(scene, DrawableIds.class);
		// Fills every slot with sentinels before any forecast arrives, so the first frames show
		// empty fields.
		resetUniforms();
		
		RenderableFactory.RenderOption option = new RenderableFactory.RenderOption();
		((RenderableFactory) scene.geometries.getFactory()).setOption(option);
		ArrayList<DrawCommand> commands = scene.getCurrentList();
		// The calendars are created here. ForecastUpdater and updateForecast use them, so neither
		// may run before init.
		localCalendar = Calendar.getInstance();
		utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Queues a fade weight of 0, so the scene starts fully faded until render's transition
		// raises it.
		commands.add(FadeFactory.obtain().create(scene, 0.0f));
		scene.getCurrentList().add(AttachCommand.obtain().create(scene, layers.baseLayer, true));
		scene.getCurrentList().add(AttachCommand.obtain().create(scene, layers.unlitLayer, true));
		scene.getCurrentList().add(AttachCommand.obtain().create(scene, layers.frontLayer, true));
		
		// 29 hours puts the scene in animated mode with the largest pool until a transition sets
		// the model duration.
		applyTimeOfDay(3600 * 29);
	}
	
	@Override
	public final void start() {
		transitionFrames = 4;
		applyTimeOfDay(3600 * 29);
		// Theme data is reloaded only when the stored code differs from the current key.
		if(!WeatherSettings.getInstance().hnmCode.equals(locationKey)) {
			ArrayList<DrawCommand> command = scene.getCurrentList();
			String hnmCode = WeatherSettings.getInstance().hnmCode;
			if(!locationKey.equals(WeatherSettings.getInstance().hnmCode)) {
				resetUniforms();
				layers.drawAll = true;
				locationKey = hnmCode;
				// Resumes from the stored theme start time unless the theme changed, in which case
				// it restarts at today's midnight.
				lastTimeMillis = WeatherSettings.getInstance().themeStartTime;

				long nowMillis = System.currentTimeMillis();
				WeatherSettings wc = WeatherSettings.getInstance();
				boolean themeChanged = wc.hnmChanged;
				boolean builtInLayout = wc.hnmCode.isEmpty();
				if(themeChanged) {
					//Theme changed: restart from midnight
					localCalendar.setTimeInMillis(nowMillis);
					localCalendar.set(Calendar.HOUR_OF_DAY, 0);
					localCalendar.set(Calendar.MINUTE, 0);
					localCalendar.set(Calendar.SECOND, 0);
					localCalendar.set(Calendar.MILLISECOND, 0);
					lastTimeMillis = localCalendar.getTimeInMillis();
				}
				// An empty code becomes "default" and is saved back, so the next start sees a
				// matching code.
				if(locationKey.isEmpty()) {
					locationKey = "default";
				}
				WeatherSettings settings = WeatherSettings.getInstance();
				settings.themeStartTime = lastTimeMillis;
				settings.setHnmCode(locationKey);
				settings.hnmChanged = false;
				// Aligns the animation clock with the wall clock at once, so render's clamp does
				// not snap it on the first frame.
				timeOffset = (nowMillis - lastTimeMillis) / 1000.0;
				
				if(locationKey.equals("default")) {
					Selection selection = WeatherLayoutBuilder.generate(random, dataModel, -1);
					shapeSize = selection.iconIndex;
					styleId = selection.variant;
				} else {
					styleId = 999;
					final File cacheDir = AppContextHolder.context.getDir(hnmCode, Context.MODE_PRIVATE);
					String basePath = cacheDir + SfsText.getInstance().lookupText(8);
					cachePath = basePath;
					String spanPath = SfsText.getInstance().lookupText(79) + SfsText.getInstance().lookupText(78);
					// A missing header file is ignored, and the model keeps its previous header
					// values.
					try {
						FileInputStream stream = new FileInputStream(basePath + spanPath);
						DataInputStream reader = new DataInputStream(stream);
						try {
							dataModel.readHeader(reader);
						} finally {
							stream.close();
							reader.close();
						}
					} catch(IOException ex) {
					}
				}
				// Offsets are reset on a theme change or when no code was set.
				if(themeChanged || builtInLayout) {
					//Reset offsets
					settings.setOffsets(dataModel.getZoom(), 0.0f, 0.0f, 0.0f, 0.0f);
				}
				settings.save();
				
				// Resetting the cursor and passing dataUpdate below forces a span reload for the
				// new key.
				cursor.bandIndex = 0;
				cursor.spanIndex = 0;
				settings.notifyScale(dataModel.getScaleX(), dataModel.getScaleY(), settings.zoom);
				if(dataModel.isLooping()) {
					//Looping models: use the stored light position
					addLightNodes(settings.zoom, settings.offsetX, settings.offsetY);
				}
				else {
					//Non-looping models: use the default light position
					addLightNodes(1.0f, 0.0f, 0.0f);
				}
				updateForecast(nowMillis, command, true);
			}
		}
		WeatherSettings ws = WeatherSettings.getInstance();
		// Runs on every start, so the stored light position is queued after any light added in the
		// reload block above.
		addLightNodes(ws.zoom, ws.offsetX, ws.offsetY);

		// Listeners are added on every start and removed in dispose.
		config.addCallback(this);
		WeatherSettings.getInstance().offsetListeners.add(this);
	}
	
	@Override
	public final void dispose() {
		transitioning = false;
		applyTimeOfDay(3600 * 29);
		// Turns off the effect that render turned on for the unlit layer at the start of the fade.
		scene.getCurrentList().add(EffectFactory.obtain().create(layers.unlitLayer, false));
		
		config.callbacks.remove(this);
		WeatherSettings.getInstance().offsetListeners.remove(this);
		// From here on onUpdate runs the refresh on the calling thread and setLightPosition drops
		// its updates.
		host = null;
	}
	
	@Override
	public final void onUpdate() {
		Settings settings = (Settings) config;
		if(settings != null) {
			// Takes the same lock as ForecastUpdater.run, so a refresh never reads a half-copied
			// forecast or mixed display settings.
			synchronized(forecast) {
				forecast.copyFrom(settings.renderState);
				WeatherSettings weatherSettings = WeatherSettings.getInstance();
				tempUnit = weatherSettings.temperatureUnit;
				dateFormat = weatherSettings.dateOrder;
				showDate = weatherSettings.showDate;
				showWeekday = weatherSettings.showWeekday;
				iconStyle = weatherSettings.textMode;
			}
			if(host == null) {
				refreshTask.run();
			}
			else {
				host.post(refreshTask, false);
			}
			if(!animating && surfaceView != null) {
				surfaceView.requestRender();
			}
		}
	}
	
	/**
	 * Returned by WeatherLayoutBuilder.generate for the built-in layout; start copies iconIndex
	 * into shapeSize and variant into styleId.
	 */
	public static final class Selection {
		public int iconIndex = 0;
		public int variant = 0;
	}
}
