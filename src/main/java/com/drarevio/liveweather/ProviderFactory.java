package com.drarevio.liveweather;

import com.drarevio.engine.renderer.Renderer;
import com.drarevio.engine.renderer.RendererFactory;

public final class ProviderFactory implements RendererFactory
{
    @Override
    public final Renderer createRenderer()
    {
        return new WeatherRenderer();
    }
}
