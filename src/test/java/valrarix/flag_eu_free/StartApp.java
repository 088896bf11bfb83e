/*
 * Runs the wallpaper with no display. The service engine gets Android's lifecycle calls, and the
 * test plays the GL thread on the engine's RendererView. Six frames follow, each with a new
 * home-screen offset and a printed summary of the renderer's state. The engine is then destroyed,
 * and the how-to screen's visible texts are printed.
 */
package valrarix.flag_eu_free;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine30.BaseWallpaperService;
import valrarix._engine30.RendererView;
import valrarix._engine30.Vector3;

/**
 * The start: runs the wallpaper in Robolectric as Android would, doing the host's part itself.
 * No GPU here, so GLES20's calls do nothing; the GL thread never draws, so this calls the view's
 * GL callbacks as that thread would. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        WallpaperService service = Robolectric.setupService(WallpaperService.class);
        BaseWallpaperService.RendererEngine engine = (BaseWallpaperService.RendererEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // A 1080×1920 portrait surface; the view below gets the same size, as the GL thread would.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);

        // The GL thread's part
        RendererView view = engine.view;
        FlagWallpaperRenderer renderer = (FlagWallpaperRenderer) view.renderer;
        // Null arguments are fine here because RendererView ignores both.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 1920);

        float offsets[] = {0.5f, 0f, 0f, 0.25f, 1f, 1f};
        for(int frame = 0; frame < offsets.length; frame++)
        {
            // An x step of 0.25 means five home-screen pages. Offsets 0 and 1 are the two ends,
            // and the repeated values give a frame with no change of page.
            engine.onOffsetsChanged(offsets[frame], 0, 0.25f, 0, 0, 0);
            // onDrawFrame may sleep to keep the renderer's frame rate, and that sleep runs against
            // Robolectric's clock.
            view.onDrawFrame(null);
            Vector3 camera = renderer.flagCamera.getPosition();
            System.out.printf("frame %d: offset %.2f flag %s blend %s background %s camera (%.3f, %.3f, %.3f) wind vertex 199 depth %.4f%n",
                    frame, offsets[frame], renderer.flagName, renderer.blendName, renderer.backgroundName,
                    camera.x, camera.y, camera.z, renderer.wind.getPositions().get(199 * 3 + 1));
        }
        engine.onDestroy();

        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) howTo.findViewById(android.R.id.content)).getChildAt(0);
        // Every visible child of the layout's root is read as a TextView.
        for(int i = 0; i < screen.getChildCount(); i++)
            if(screen.getChildAt(i).getVisibility() == View.VISIBLE)
                System.out.println("HowToActivity shows: " + ((TextView) screen.getChildAt(i)).getText());
    }
}
