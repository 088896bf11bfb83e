/*
 * A Graphics for tests that records mesh names as they are drawn, texture names as they are bound,
 * and the id each texture load returns, then does the normal work through super.
 */
package valrarix.flag_eu_free;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valrarix._engine30.Graphics;
import valrarix._engine30.Mesh;
import valrarix._engine30.TextureManager;

// Graphics that notes what the renderer draws and binds, then draws it as usual
class RecordingGraphics extends Graphics
{
    final List<String> drawn = new ArrayList<>();
    final List<String> bound = new ArrayList<>();
    final Map<String, Integer> loaded = new HashMap<>();

    RecordingGraphics()
    {
        // Replaces the inherited texture manager. TextureManager.bind loads through
        // loadTextureWithFlags, so loads caused by a bind are recorded too, including 0 for an
        // unreadable image and the cached id on later loads.
        textures = new TextureManager()
        {
            @Override
            public void bind(String name)
            {
                bound.add(name);
                super.bind(name);
            }

            @Override
            public int loadTextureWithFlags(String name, boolean mipmaps, boolean clamp)
            {
                int id = super.loadTextureWithFlags(name, mipmaps, clamp);
                loaded.put(name, id);
                return id;
            }
        };
    }

    @Override
    public void drawMesh(Mesh mesh)
    {
        drawn.add(mesh.name);
        super.drawMesh(mesh);
    }

    @Override
    public void drawAnimatedMesh(Mesh mesh, FloatBuffer positions, FloatBuffer normals, FloatBuffer offsets)
    {
        drawn.add("animated " + mesh.name);
        super.drawAnimatedMesh(mesh, positions, normals, offsets);
    }

    void clear()
    {
        // loaded is not cleared here, so it keeps every texture loaded since construction.
        drawn.clear();
        bound.clear();
    }
}
