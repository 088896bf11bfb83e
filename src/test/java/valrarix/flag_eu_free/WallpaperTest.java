/*
 * Robolectric tests that drive the flag wallpaper the way Android and the GL thread would, then
 * read back what the renderer drew, bound and loaded. startWallpaper creates the service's engine
 * and walks it through create, surface change and visibility. startView then puts the shared
 * RecordingGraphics into the renderer and calls the view's surface callbacks directly. frame draws
 * one frame and copies out the wind mesh positions. startView must run before frame, since frame
 * uses the view and renderer it sets.
 */
package valrarix.flag_eu_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import valrarix._engine30.BaseWallpaperService;
import valrarix._engine30.Mesh;
import valrarix._engine30.RendererView;
import valrarix._engine30.Vector3;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
    RendererView view;
    FlagWallpaperRenderer renderer;
    /**
     * One recorder is kept for the whole test, so texture ids and meshes loaded before a new
     * surface can be compared with those loaded after it; clear() resets what it has recorded
     * between frames.
     */
    RecordingGraphics graphics = new RecordingGraphics();
    BaseWallpaperService.RendererEngine engine;

    // As Android starts the wallpaper, then the GL thread's part
    void startWallpaper(int width, int height)
    {
        WallpaperService service = Robolectric.setupService(WallpaperService.class);
        engine = (BaseWallpaperService.RendererEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        startView(engine.view, width, height);
    }

    void startView(RendererView view, int width, int height)
    {
        this.view = view;
        renderer = (FlagWallpaperRenderer) view.renderer;
        // Set before the surface callbacks run, so anything they load goes through the recorder.
        renderer.graphics = graphics;
        // The GL callbacks get null arguments because they are called by hand, with no real GL
        // context behind them.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, width, height);
    }

    float[] frame()
    {
        view.onDrawFrame(null);
        // 200 vertices, as the flag mesh asserts below, times x, y and z.
        float[] wind = new float[200 * 3];
        // A relative get copies from the buffer's current position, so the buffer is rewound
        // first; without this a second call could read from the wrong place or underflow.
        renderer.wind.getPositions().position(0);
        renderer.wind.getPositions().get(wind);
        return wind;
    }

    float cameraAngle()
    {
        Vector3 camera = renderer.flagCamera.getPosition();
        // atan2(x, -y) is 0 degrees when the camera sits on the negative y axis and grows with
        // positive x; for example, a camera at (1, -1) gives 45 degrees.
        return (float) Math.toDegrees(Math.atan2(camera.x, -camera.y));
    }

    @Test
    public void wallpaperDrawsTheSceneFromItsFiles()
    {
        startWallpaper(1080, 1920);
        float[] first = frame();
        // On the first frame the render-target plane is drawn before the scene.
        assertEquals(Arrays.asList("plane_rendertarget", "bg_arc", "pole1", "animated flag"), graphics.drawn);
        assertTrue(graphics.bound.containsAll(Arrays.asList("flag_eu", "blank_flag", "blend_gradiant", "bg2", "pole1", "envmap")));
        // The overlay texture is loaded below but not bound, so the wallpaper blend leaves it out.
        assertFalse(graphics.bound.contains("pflag_eu"));
        for (String texture : Arrays.asList("flag_eu", "pflag_eu", "blank_flag", "blend_gradiant", "bg2", "pole1", "envmap"))
            assertNotEquals(texture, 0, (int) graphics.loaded.get(texture));
        assertEquals(200, graphics.meshes.getMesh("flag").getVertexCount());
        assertEquals(18, graphics.meshes.getMesh("pole1").getVertexCount());
        assertEquals(34, graphics.meshes.getMesh("bg_arc").getVertexCount());
        assertEquals(4, graphics.meshes.getMesh("plane_rendertarget").getVertexCount());

        // The blend target is drawn once; the wind moves from frame to frame
        graphics.clear();
        float[] second = frame();
        assertEquals(Arrays.asList("bg_arc", "pole1", "animated flag"), graphics.drawn);
        assertFalse(Arrays.equals(first, second));
        assertFalse(Arrays.equals(second, frame()));

        // The pole edge holds still
        for (int i = 0; i < 10 * 3; i++)
            assertEquals(0f, second[i], 0f);

        // Shown again, with an overlay to the flag, the blend is drawn again
        engine.onVisibilityChanged(false);
        // Hiding and showing the engine again makes the blend target draw once more on the next
        // frame.
        engine.onVisibilityChanged(true);
        graphics.clear();
        frame();
        assertEquals("plane_rendertarget", graphics.drawn.get(0));
    }

    @Test
    public void aNewSurfaceGetsEverythingLoadedAgain()
    {
        startWallpaper(1080, 1920);
        // A custom flag is chosen before the first frame, so that it is the one that must come
        // back on the new surface.
        renderer.prefs.edit().putBoolean("pref_usecustomflag", true).putString("pref_customflag", "blank_flag").commit();
        frame();
        Mesh flag = graphics.meshes.getMesh("flag");
        int pole = graphics.loaded.get("pole1");

        // Shown again, the GL thread makes a new surface, with a new context
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        // Running the surface callbacks again on the same view stands for the new context, so a
        // fresh pole id and a new flag mesh are expected.
        startView(view, 1080, 1920);
        graphics.clear();
        frame();
        assertEquals(Arrays.asList("plane_rendertarget", "bg_arc", "pole1", "animated flag"), graphics.drawn);
        assertTrue(graphics.bound.contains("blank_flag"));
        assertNotEquals(pole, (int) graphics.loaded.get("pole1"));
        assertNotSame(flag, graphics.meshes.getMesh("flag"));
    }

    @Test
    public void customTexturesAreUsedOnlyWhenTheyExist()
    {
        startWallpaper(1080, 1920);
        renderer.prefs.edit().putBoolean("pref_usecustomflag", true).putString("pref_customflag", "flag_none")
                .putBoolean("pref_usecustombg", true).putString("pref_custombg", "bg1").putString("pref_cameraspeed", "3").commit();
        // A custom flag named flag_none is not used: the default flag and its overlay stay, while
        // the custom background bg1 is taken.
        assertEquals("flag_eu", renderer.flagName);
        assertEquals("pflag_eu", renderer.flagOverlay);
        assertEquals("bg1", renderer.backgroundName);
        assertEquals(2f, renderer.cameraSpeed, 0f);

        renderer.prefs.edit().putString("pref_customflag", "blank_flag").commit();
        assertEquals("blank_flag", renderer.flagName);
        // Once a custom flag is in use, no overlay is drawn with it.
        assertEquals(null, renderer.flagOverlay);
    }

    @Test
    public void offsetsTurnTheCameraAndARotationSnapsIt()
    {
        startWallpaper(1080, 1920);
        frame();
        assertEquals(0f, cameraAngle(), 0.01f);

        // An x offset of 0 with a step of 0.25 turns the camera to the left. The angle falls on
        // every frame, so the camera eases toward its target and does not jump there; after 60
        // frames it is within half a degree of -45.
        engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
        float last = 0;
        for (int i = 0; i < 60; i++)
        {
            frame();
            assertTrue(cameraAngle() < last);
            last = cameraAngle();
        }
        assertEquals(-45f, last, 0.5f);

        // An offset of 1 turns the camera back toward the other side.
        engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
        frame();
        assertTrue(cameraAngle() > last);

        // Landscape maps the offset to 20 degrees, at once
        view.onSurfaceChanged(null, 1920, 1080);
        frame();
        assertEquals(20f, cameraAngle(), 0.001f);
    }

    @Test
    public void daydreamDrawsTheOverlayInTheBlend()
    {
        DreamService dream = Robolectric.setupService(DreamService.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The dream is given the host activity's window by reflection, so attaching to a window
        // has one to work on.
        ReflectionHelpers.setField(dream, "mWindow", host.getWindow());
        dream.onAttachedToWindow();
        dream.onDreamingStarted();
        startView(dream.view, 1920, 1080);

        frame();
        assertEquals(Arrays.asList("plane_rendertarget", "bg_arc", "pole1", "animated flag"), graphics.drawn);
        assertTrue(graphics.bound.contains("pflag_eu"));
        // The daydream binds the overlay flag in place of the plain one.
        assertFalse(graphics.bound.contains("flag_eu"));
    }

    @Test
    public void settingsReachTheRunningRenderer()
    {
        startWallpaper(1080, 1920);
        frame();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (String key : Arrays.asList("pref_flag", "pref_usecustomflag", "pref_customflag", "pref_blend", "pref_background",
                "pref_usecustombg", "pref_custombg", "pref_windspeed", "pref_cameraspeed", "upsell"))
            assertEquals(key, screen.findPreference(key).getKey());
        assertEquals(UpsellActivity.class.getName(), screen.findPreference("upsell").getIntent().getComponent().getClassName());
        assertEquals(1.5f, renderer.windSpeed, 0.0001f);

        ((ListPreference) screen.findPreference("pref_background")).setValue("bg1");

        // The wind speed through its slider's dialog
        screen.onItemClick(null, null, screen.findPreference("pref_windspeed").getOrder(), 0);
        AlertDialog dialog = (AlertDialog) ((valrarix._engine30.PreferenceSlider) screen.findPreference("pref_windspeed")).getDialog();
        ((SeekBar) dialog.findViewById(valrarix._engine30.R.id.slider)).setProgress(10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper until idle lets posted work, such as preference listeners,
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10", settings.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getString("pref_windspeed", null));
        // A stored slider value of 10 reaches the running renderer as 2.5, up from its starting
        // 1.5.
        assertEquals(2.5f, renderer.windSpeed, 0.0001f);
        graphics.clear();
        frame();
        // The background chosen earlier is bound on the next frame, and the old one is no longer
        // bound.
        assertTrue(graphics.bound.contains("bg1"));
        assertFalse(graphics.bound.contains("bg2"));
    }
}
