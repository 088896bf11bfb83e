/*
 * Dream (screensaver) entry point that hands the base service a flag renderer built on the
 * loader's context.
 */
package valrarix.flag_eu_free;

import valrarix._engine30.AssetLoader;
import valrarix._engine30.BaseDreamService;
import valrarix._engine30.BaseRenderer;

public class DreamService extends BaseDreamService
{

	@Override
	protected BaseRenderer createRenderer()
	{
		return new FlagWallpaperRenderer(AssetLoader.getContext());
	}
}
