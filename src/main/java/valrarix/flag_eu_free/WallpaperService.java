/*
 * Live wallpaper entry point that gives the base service a flag renderer built on this service.
 */
package valrarix.flag_eu_free;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BaseWallpaperService;

public class WallpaperService extends BaseWallpaperService
{
	@Override
	protected BaseRenderer createRenderer()
	{
		return createFlagRenderer();
	}	
	
	/**
	 * A separate factory method returning the concrete FlagWallpaperRenderer type.
	 */
	protected FlagWallpaperRenderer createFlagRenderer()
	{
		return new FlagWallpaperRenderer(this);
	}
}
