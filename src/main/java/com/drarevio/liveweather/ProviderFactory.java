/*
 * Supplies the render engine with a fresh WeatherRenderer on each create call.
 */
package com.drarevio.liveweather;

import com.drarevio.render.engine.Renderer;
import com.drarevio.render.engine.RendererFactory;

public final class ProviderFactory implements RendererFactory
{
    @Override
    public final Renderer create()
    {
        return new WeatherRenderer();
    }
}
