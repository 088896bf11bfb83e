/*
 * Draws an animated flag wallpaper with OpenGL ES 2.0: each frame may reload textures, may rebuild
 * an offscreen flag texture, eases the camera toward a tilt-driven target, steps the wind
 * simulation, then draws the background arc, the pole and the wind-deformed flag. Preference reads
 * only set fields, plus dirty when a texture name changes, and onDrawFrame turns dirty into a full
 * texture unload and reload. blendRendered gates the offscreen pass: a reload always clears it,
 * and onResume clears it when an overlay exists. Frames rely on the shaders and render target that
 * onSurfaceCreated creates. onDrawFrame and onSharedPreferenceChanged are synchronized on the
 * renderer, so a preference reload never interleaves with a frame.
 */
package valrarix.flag_eu_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.util.Log;

import valrarix._engine30.AttribLink;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.Clock;
import valrarix._engine30.FrameTimer;
import valrarix._engine30.GL20;
import valrarix._engine30.Mesh;
import valrarix._engine30.Quaternion;
import valrarix._engine30.RenderTarget;
import valrarix._engine30.Vector3;
import valrarix._engine30.WindSimulation;

public class FlagWallpaperRenderer extends BaseRenderer 
implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Surface
    Context context;
    /**
     * The private "WallpaperPrefs" file; the constructor registers this renderer as its listener.
     */
    SharedPreferences prefs;
    /**
     * Uniform scale applied to the bg_arc mesh in drawBackground.
     */
    float backgroundScale = 5.65f;
    /**
     * Set when the flag, blend or background name changes or a surface is created; it starts true
     * so the first frame loads every asset.
     */
    boolean dirty = true;

    // Render Targets
	private RenderTarget flagRenderTarget;
    /**
     * True once flagRenderTarget holds the composite of the current textures; false makes
     * renderFlagBlend redraw it on the next frame.
     */
    private boolean blendRendered = false;

    // Cameras
    Camera flagCamera = new Camera(Camera.PERSPECTIVE);
    /**
     * Its view and projection are reset to identity before the offscreen pass.
     */
    Camera blendCamera = new Camera(Camera.NO_PROJECTION);

    // Textures
    String flagName = "flag_usa";
    /**
     * "p" + flagName when useFlagOverlay is set and such a texture exists, otherwise null; in
     * alternate mode it replaces flagName in the blend.
     */
    String flagOverlay = null;
    String blendName = "blend_gradiant";
    String backgroundName = "bg1";

    float cameraSpeed = 1f;
    float windSpeed = 1f;
    boolean useFlagOverlay = true;

    Quaternion clearColor;
    /**
     * flagPosition is the eased camera position and flagTarget the goal, which animateFlag
     * recomputes every frame.
     */
    Vector3 flagPosition, flagTarget;

    /**
     * First offset from onOffsetsChanged; animateFlag maps it to the camera's angle about Z.
     */
    private float tilt = 0.5f; 
    /**
     * Orientation seen at the end of the last animateFlag; a mismatch makes the camera jump
     * instead of easing.
     */
    boolean lastLandscape = isLandscape();

    FrameTimer motion = new FrameTimer();
    Clock clock = new Clock();

    // Wind Model
	WindSimulation wind;

    /**
     * super(context) runs first because the preference loads below call graphics.textures.exists.
     */
    public FlagWallpaperRenderer(Context context)
    {
        super(context);

        this.context = context;
        prefs = this.context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // A null key still reloads every preference, so the fields start from stored values and
        // not from their initializers.
        onSharedPreferenceChanged(prefs, null);

    	clearColor = new Quaternion(0.25f, 0.25f, 0.25f, 1f);
    	// Position and target both start at (0, -20, 0), the unrotated target, so the first frame
    	// begins without a sweep.
    	flagPosition = new Vector3(0, -20, 0);
    	flagTarget = new Vector3(0, -20, 0);
    }

    /**
     * The target (0, -20, 0) is turned about Z by an angle linear in tilt: portrait spans -45 to
     * 45 degrees and landscape -20 to 20 for tilt 0 to 1. For example, tilt 0.5 gives 0 and tilt 1
     * in portrait gives 45.
     */
    private void animateFlag(float deltaTime)
    {
    	flagTarget.set(0, -20, 0);
    	float portraitRotation = -45f + 90f * tilt;
    	float landscapeRotation = -20f + 40f * tilt;

        float rotation = portraitRotation;
        if(isLandscape())
        	rotation = landscapeRotation;
        
    	flagTarget.rotateZ(rotation);
    	
    	if(lastLandscape == isLandscape())    	
    	{
    		// Each frame closes the fraction s of the remaining gap, for example s = 0.1 moves the
    		// camera 10% of the way, so motion slows as it nears the target.
    		float s = deltaTime * 3.5f * cameraSpeed;
    		float dx = (flagTarget.x - flagPosition.x) * s;
    		float dz = (flagTarget.z - flagPosition.z) * s;
    		float dy = (flagTarget.y - flagPosition.y) * s;
    		flagPosition.x    += dx;
    		flagPosition.y    += dy;
    		flagPosition.z += dz;
    	}
    	else
    	    flagPosition.set(flagTarget.x, flagTarget.y, flagTarget.z);
    	
		flagCamera.setAspect(getAspect());
		// A 55 degree field of view with near 8 and far 400; the camera sits 20 units from the
		// origin and looks at it with Z as up.
		flagCamera.setPerspective(55f, 8f, 400f);
		flagCamera.lookAt(
				flagPosition.x, flagPosition.y, flagPosition.z,
				0, 0, 0,
				0,0,1);
		
		lastLandscape = isLandscape();
    }

    /**
     * Built once, sized from the vertex count of the loaded "flag" mesh, so it must run after that
     * mesh loads. With 2000 vertices the third argument is 100.0.
     */
    private void initWindMesh()
    {

    	if(wind == null)
    	{
    	    int flagVertexCount = graphics.meshes.getMesh("flag").getVertexCount();
        	wind = new WindSimulation(0, flagVertexCount, flagVertexCount / 20.0f, true);
    	}
    }

    /**
     * All textures are dropped and the current names loaded again; the blend must be redrawn
     * because its source textures were replaced.
     */
    private void reloadIfDirty()
    {
    	if(!dirty)
    		return;

        graphics.textures.unloadAll();
        preloadAssets();
        blendRendered = false;        
        dirty = false;
    }
    
    private void drawBackground()
    {
        // Draw Background
        {
            // ONE, ZERO writes the background over the color buffer, ignoring what was there.
            GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        	Mesh bgMesh = graphics.meshes.getMesh("bg_arc");
        	AttribLink link = graphics.shaders.getShader("shift_uv");
        	graphics.useShader(link);
        	link.setVector3(32, 0, 0, 0);
        	link.setVector3(34, 1, 1, 1);
        	link.setSampler(15, 0);
            graphics.textures.bind(backgroundName);

        	graphics.loadIdentity(); 
        	graphics.scale(backgroundScale, backgroundScale, backgroundScale);
        	graphics.translate(0, 0, 0);    

        	// In portrait the shift_uv vectors are overwritten: the first gets -(1 - 1/1.2)/2,
        	// about -0.083, and the second gets 1.2 in place of 1.
        	if(!isLandscape())
            {
            	link.setVector3(32, -(1.0f - 1.0f / 1.2f)/2f, 0, 0);
            	link.setVector3(34, 1.2f, 1, 1);    
            }
        	
        	graphics.drawMesh(bgMesh);
    	}
    }

    /**
     * Resets the model matrix and sets the orientation-specific placement that drawPole and the
     * flag draw both use.
     */
    private void applyFlagTransform()
    {
        graphics.loadIdentity();
        if(!isLandscape())
        {
            graphics.scale(1.2f, 1.2f, 1.2f);
        	graphics.translate(0, -1, 1);
        }
        else
        {	
            graphics.rotate(149.2f, 1, 0, 0);
            graphics.rotate(250.4f, 0, 1, 0);
            graphics.rotate(180f, 0, 0, 1);
            graphics.scale(4f, 4f, 4f);
        }
    }

    /**
     * Adds no transform of its own, so it must follow applyFlagTransform; the camera position goes
     * to the pole shader.
     */
    private void drawPole()
    {
        Mesh pole = graphics.meshes.getMesh("pole1");
        AttribLink link = graphics.shaders.getShader("pole");
        graphics.useShader(link);
        link.setUniform(32, flagCamera.getPosition());
        link.setVector3(33, -10, -10, 0);
        link.setSampler(15, 0);
        graphics.textures.bind("pole1");
        graphics.drawMesh(pole);
    }

    private void drawFlag()
    {
        // Draw Flag
        {
            // Back-face culling covers both the pole and the flag and is switched off again after
            // the flag draw.
            GL20.gl.glEnable(GLES20.GL_CULL_FACE);
            GL20.gl.glCullFace(GLES20.GL_BACK);

            applyFlagTransform();
            drawPole();

            // Draw Flag
            Mesh flagMesh = graphics.meshes.getMesh("flag");
            AttribLink flagLink = graphics.shaders.getShader("flag");
            graphics.useShader(flagLink);
            
            GL20.gl.glEnable(GLES20.GL_BLEND);
            // ONE, ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending over the pole and the
            // background.
            GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            flagLink.setSampler(15, 0);
            // Unit 0 samples the offscreen composite built by renderFlagBlend and unit 1 samples
            // the environment map.
            flagRenderTarget.bind();
            flagLink.setSampler(19, 1);  
            graphics.textures.bind("envmap");

            // Wind positions, normals and offsets are passed in for the flag mesh, so it draws in
            // its current simulated shape.
            graphics.drawAnimatedMesh(flagMesh, wind.getPositions(), wind.getNormals(), wind.getOffsets());

            GL20.gl.glDisable(GLES20.GL_BLEND);    
            GL20.gl.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    private void renderFlagBlend()
    {
    	// Draws plane_rendertarget through an identity camera into flagRenderTarget, feeding the
    	// flag (or overlay), blank_flag and the blend texture on units 0, 1 and 2. It then returns
    	// to the default target, and onDrawFrame later restores flagCamera.
    	if(!blendRendered)
    	{
            GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
    		graphics.setCamera(blendCamera);
    		{
		        blendCamera.getViewMatrix().setIdentity();
                blendCamera.getProjectionMatrix().setIdentity();

		        graphics.loadIdentity();
		        graphics.setRenderTarget(flagRenderTarget, 0, true);
		        {
		            AttribLink blendLink = graphics.shaders.getShader("flag_blend");
		            graphics.useShader(blendLink); 

		            blendLink.setSampler(15, 0);

		            // The overlay is used only in alternate mode and only when loadFlag found one;
		            // otherwise the plain flag is drawn.
		            if(isAlternateMode() && flagOverlay != null)
		            	graphics.textures.bind(flagOverlay);
		            else
		            	graphics.textures.bind(flagName);

		            blendLink.setSampler(20, 1);
		            graphics.textures.bind("blank_flag");

		            blendLink.setSampler(18, 2); 
		            graphics.textures.bind(blendName);

		            Mesh rtMesh = graphics.meshes.getMesh("plane_rendertarget");
		            graphics.drawMesh(rtMesh);
		        }
		        blendRendered = true;
		        graphics.setRenderTarget(null, 0, true);
    		}
    	}
    }

    /**
     * Only the first offset is kept; tiltY is ignored.
     */
    @Override
    public void onOffsetsChanged(float tilt, float tiltY)
    {
        this.tilt = tilt;
    }  

    /**
     * Maps the stored string linearly: "5" gives 5 * 0.2 + 0.5 = 1.5 and "0" gives 0.5. Text that
     * is not a number makes Float.parseFloat throw.
     */
    public void loadWindSpeed(SharedPreferences sharedPreferences)
    {
        windSpeed = (Float.parseFloat(sharedPreferences.getString("pref_windspeed", context.getResources().getString(R.string.pref_windspeed_def))) * 0.2f)+0.5f;
    }

    /**
     * The default "1" gives 1 * 0.5 + 0.5 = 1.0, and "2" gives 1.5.
     */
    public void loadCameraSpeed(SharedPreferences sharedPreferences)
    {
        cameraSpeed = (Float.parseFloat(sharedPreferences.getString("pref_cameraspeed", "1")) * 0.5f) + 0.5f;
    }

    /**
     * The custom background is used only when enabled and its texture exists; otherwise
     * pref_background applies. Only a changed name sets dirty, so rereading the same name triggers
     * no reload.
     */
    public void loadBackground(SharedPreferences sharedPreferences)
    {
        boolean use = sharedPreferences.getBoolean("pref_usecustombg", false);
        String newName = sharedPreferences.getString("pref_custombg", "bg2");
        if(!use || !graphics.textures.exists(newName))
        	newName = sharedPreferences.getString("pref_background", "bg2");

        if(!newName.contentEquals(backgroundName))
        {
            backgroundName = newName;
            dirty = true;
        }
    }

    @Override
    public void onSurfaceCreated()
    {
    	// A new surface has a new GL context: the meshes and textures of the old one are loaded
    	// again, and the blend redrawn, on the next frame.
    	graphics.meshes.unloadAll();
    	dirty = true;

    	// LEQUAL lets a fragment at equal depth pass the test.
    	GL20.gl.glDepthFunc(GLES20.GL_LEQUAL);
    	GL20.gl.glEnable(GLES20.GL_DEPTH_TEST);

        graphics.shaders.createShader("simple",       "simple_vs",    "simple_ps");
        graphics.shaders.createShader("pole",         "pole_vs",      "pole_ps");
        graphics.shaders.createShader("shift_uv",     "shiftuv_vs",   "simple_ps");
        graphics.shaders.createShader("flag",         "flag_vs",      "flag_ps");
        graphics.shaders.createShader("flag_blend",   "simple_vs",    "flag_blend_ps");

        // A 1024x512 RGBA target, filtered linearly and clamped at the edges; the blend pass
        // writes it and the flag shader samples it.
        flagRenderTarget = new RenderTarget(1024, 512, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
        flagRenderTarget.setTextureParams(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }   
    
    /**
     * Picks the flag the same way loadBackground picks the background, then recomputes flagOverlay
     * on every call.
     */
    public void loadFlag(SharedPreferences sharedPreferences)
    {
        boolean use = sharedPreferences.getBoolean("pref_usecustomflag", false);
        String newName = sharedPreferences.getString("pref_customflag", "flag_eu");
        if(!use || !graphics.textures.exists(newName))
        	newName = sharedPreferences.getString("pref_flag", "flag_eu");

        if(!newName.contentEquals(flagName))
        {
            flagName = newName;
            dirty = true;
        }

        flagOverlay = null;

        if(useFlagOverlay)
        {
        	String overlay = "p" + flagName;
        	if(graphics.textures.exists(overlay))
        	{
        		flagOverlay = overlay;
        	}
        }
    }    
    
    /**
     * A new blend name sets dirty so the next frame reloads the textures and redraws the
     * composite.
     */
    public void loadBlend(SharedPreferences sharedPreferences)
    {
        String newBlend = sharedPreferences.getString("pref_blend", "blend_gradiant");
        if(!newBlend.contentEquals(blendName))
        {
            blendName = newBlend;
            dirty = true;
        }    	
    }    
    
    @Override
    public synchronized void onDrawFrame()
    { 
    	// dirty starts true, so the first frame loads assets and creates wind before
    	// wind.update uses it.
    	reloadIfDirty();
    	
		motion.tick();
		float deltaTime = motion.deltaTime;
    	// The offscreen pass runs before flagCamera is set, because it switches the camera and
    	// render target itself.
    	renderFlagBlend();

		// Update Wind
        animateFlag(deltaTime);
        // windSpeed scales simulated time, so 1.5 makes the cloth move 1.5 times as fast.
        wind.update(deltaTime * windSpeed);

        GL20.gl.glClearColor(0,0,0,0);
        GL20.gl.glEnable(GLES20.GL_DEPTH_TEST);
        // Only depth is cleared; the background draw overwrites the color buffer.
        GL20.gl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        
        graphics.setCamera(flagCamera);
        {
        	// The background draws without a depth test so it never hides the flag or the pole.
        	GL20.gl.glDisable(GLES20.GL_DEPTH_TEST);
        	drawBackground();
        	GL20.gl.glEnable(GLES20.GL_DEPTH_TEST);
        	drawFlag();
        }
    }

    @Override
    public float getFrameRate() 
    {
        // Returns a fixed 30 frames per second.
        return 30f;
    }
    
    @Override
    public void onResume()
    {
    	// Clearing blendRendered makes renderFlagBlend choose between flagOverlay and flagName
    	// again on the next frame.
    	if(flagOverlay != null)
    		blendRendered = false;
    	
    	motion.reset();
    }

    /**
     * Reloads every preference whatever the key; it only updates fields and dirty, and the texture
     * work waits for onDrawFrame.
     */
    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences,  String key)
    {
    	Log.v("flag_eu", "Pref Changed: " + key);
        loadFlag(sharedPreferences);
        loadBlend(sharedPreferences);
        loadBackground(sharedPreferences);
        loadCameraSpeed(sharedPreferences);
        loadWindSpeed(sharedPreferences);
    }

    /**
     * Loads textures for the current names, then the meshes; "flag" must be loaded before
     * initWindMesh reads its vertex count.
     */
    public void preloadAssets()
    {
        graphics.textures.loadTexture(backgroundName);
        graphics.textures.loadTextureWithFlags(flagName, false, true);
        graphics.textures.loadTextureWithFlags(blendName, false, true);
        graphics.textures.loadTextureWithFlags("blank_flag", false, true);
        graphics.textures.loadTexture("envmap");
        
        if (flagOverlay != null)
            graphics.textures.loadTextureWithFlags(flagOverlay, false, true);

        graphics.textures.loadTexture("pole1");

        graphics.meshes.loadMesh("pole1");
        graphics.meshes.loadMesh("bg_arc");
        graphics.meshes.loadMesh("plane_rendertarget");

        graphics.meshes.loadMesh("flag");
        initWindMesh();
    }
}
