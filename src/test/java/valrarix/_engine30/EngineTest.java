/*
 * Robolectric tests of the engine: mesh loading from text and binary streams, the vertex layouts
 * and GL buffers that MeshManager builds, missing assets, half floats, tangents, wind, FrameTimer,
 * saved preference states and TintedBitmapDrawable. A fake AttribLink writes each attribute
 * binding as slot@offset/stride and each float uniform as slot=value into calls, so a test checks
 * a mesh's layout by the strings it leaves there. setUp points AssetLoader at the test
 * application.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.AbsSavedState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    // Two frames of one triangle, with a tag
    static final String TEXT_MODEL = "TMDL 8\nnumframes 2\nnumtagframes 1\n"
            + "vertex 3\nv 0 0 0\nv 1 0 0\nv 0 1 0\nframe 1\nv 0 0 1\nv 1 0 1\nv 0 1 1\n"
            + "normal 3\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 1\n"
            + "tc 3\nt 0 0\nt 1 0\nt 0 1\nwinding 1\nw 0 1 2\n"
            + "tag Left Hand\ng 1 2 3 0 0 1 1 0 0\n";

    /**
     * JUnit makes a new instance for each test method, so meshes and calls start out empty.
     */
    MeshManager meshes = new MeshManager();
    List<String> calls = new ArrayList<>();
    AttribLink link;

    @Before
    public void setUp()
    {
        AssetLoader.setContext(RuntimeEnvironment.getApplication());
        link = new AttribLink(1)
        {
            @Override
            public void bindAttribute(int slot, int buffer, int type, boolean normalized, int stride, int offset)
            {
                calls.add(slot + "@" + offset + "/" + stride);
            }

            @Override
            public void setUniform(int slot, float value)
            {
                calls.add(slot + "=" + value);
            }
        };
    }

    /**
     * Parses the bytes as though they were an asset of that name; Mesh.loadMesh returns null for a
     * format it doesn't know.
     */
    static MeshData read(String name, byte[] file)
    {
        return Mesh.loadMesh(name, new ByteArrayInputStream(file));
    }

    @Test
    public void textModelLoadsWithFramesAndTags()
    {
        MeshData data = read("walker", TEXT_MODEL.getBytes());
        Mesh mesh = meshes.addMesh(data, false, null);
        assertEquals(3, mesh.getVertexCount());
        assertEquals(1, mesh.getLastFrameIndex());
        // Frames are stored one after another at 3 floats per vertex, so index 17 is the z of
        // frame 1's vertex 2, which the file sets to 1.
        assertEquals(1f, data.vertices[5 * 3 + 2], 0f);
        // A unit normal component is stored as the signed byte 127.
        assertEquals(127, data.normals[2]);
        assertSame(mesh, meshes.getMesh("walker"));

        // Forward +X and up +Z: right is -Y, a quarter turn about Z from the identity basis
        Tag tag = (Tag) data.userData.get("left hand");
        // The lookup used "left hand" although the file names the tag "Left Hand": the text loader
        // is expected to keep names in lower case.
        Quaternion position = tag.getAnimPos(0);
        assertEquals("1.0 2.0 3.0 1.0", position.x + " " + position.y + " " + position.z + " " + position.w);
        Quaternion rotation = tag.getAnimQuat(0);
        float half = (float) Math.sqrt(0.5);
        assertEquals(0f, rotation.x, 1e-6f);
        assertEquals(0f, rotation.y, 1e-6f);
        assertEquals(-half, rotation.z, 1e-6f);
        assertEquals(half, rotation.w, 1e-6f);
        // With only one tag frame, any frame index returns that same quaternion object.
        assertSame(rotation, tag.getAnimQuat(7));

        // Per-frame drawing, and the blend toward the next frame
        mesh.renderBlend(link, 0, 1, 0.25f);
        // Uniform slot 31 carries the blend fraction; a plain render must not set it back to 0.
        assertTrue(calls.contains("31=0.25"));
        calls.clear();
        mesh.render(link);
        assertFalse(calls.contains("31=0.0"));
    }

    @Test
    public void binaryModelLoadsIntoAnInterleavedMesh() throws IOException
    {
        // Builds a binary model by hand, big-endian as DataOutputStream writes it. There is a BMDL
        // header, then chunks of tag and count made by chunk, holding indices as shorts, UVs as
        // floats, and a tag as a NUL-padded 16-byte name followed by nine floats.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("BMDL");
        out.writeInt(11);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(1);
        out.writeLong(0);
        chunk(out, "WIND", 1);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(2);
        chunk(out, "TEXT", 3);
        for (float f : new float[] {0, 0, 1, 0, 0, 1})
            out.writeFloat(f);
        // The VERT chunk is written by hand because its header carries a float scale of 128 after
        // the count, where chunk would write a long.
        out.writeInt(0);
        out.writeBytes("VERT");
        out.writeInt(3);
        out.writeFloat(128f);
        for (int s : new int[] {0, 0, 0, 256, 0, 0, 0, 256, 0})
            out.writeShort(s);
        chunk(out, "NORM", 3);
        out.write(new byte[] {0, 0, 127, 0, 0, 127, 0, 0, 127});
        chunk(out, "TAGS", 1);
        out.write("Tip\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
        for (float f : new float[] {2, 0, 0, 0, 0, 1, 0, 1, 0})
            out.writeFloat(f);

        MeshData data = read("bin", bytes.toByteArray());
        // Vertex 1's x was written as the short 256 and comes back as 256 / 128 = 2.
        assertEquals(2f, data.vertices[3], 0f);
        assertEquals(1f, data.texCoords[2], 0f);
        // The name field is read only up to its NUL padding, so the tag is found as "Tip".
        assertEquals(2f, ((Tag) data.userData.get("Tip")).getAnimPos(0).x, 0f);

        // Position, normal and UV as floats: a 32-byte stride; tangents add 16 bytes at 32
        Mesh mesh = meshes.addMesh(data, true, null);
        // Passing true gives an InterleavedMesh here, and its layout includes tangents even though
        // the file held none.
        assertTrue(mesh instanceof InterleavedMesh);
        assertEquals(3, mesh.getVertexCount());
        mesh.render(link);
        assertEquals("[0@0/48, 1@12/48, 4@24/48, 3@32/48]", calls.toString());
    }

    @Test
    public void interleavedArrayHoldsWhatTheDataHas()
    {
        // No normals: position and UV alone, a 20-byte stride
        MeshData bare = read("bare", "TMDL 8\nvertex 3\nv 0 0 0\nv 1 0 0\nv 0 1 0\ntc 3\nt 0 0\nt 1 0\nt 0 1\nwinding 1\nw 0 1 2\n".getBytes());
        // 12 bytes of position and 8 of UV make the 20-byte stride; no normal attribute is bound
        // when the data has no normals.
        meshes.addMesh(bare, false, null).render(link);
        assertEquals("[0@0/20, 4@12/20]", calls.toString());

        // Colors are shared by the frames, but written out for each
        float[] vertices = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1};
        MeshData colored = new MeshData(vertices, new byte[18], null, null, null, new float[6], new byte[12], new short[] {0, 1, 2}, 2);
        // 2 frames × 3 vertices × 12 values (position, normal, UV and 4 color values), with the 12
        // color bytes repeated in each frame.
        assertEquals(2 * 3 * (3 + 3 + 2 + 4), colored.getInterleaved(true).length);
    }

    @Test
    public void releaseDeletesEveryBufferTheUploadMade()
    {
        final List<Integer> made = new ArrayList<>(), deleted = new ArrayList<>();
        GL20 gl = GL20.gl;
        // Swaps in a GL20 that hands out buffer ids 1, 2, 3… in order and records every non-zero
        // id sent to glDeleteBuffers. The finally block restores the real one so later tests are
        // unaffected.
        GL20.gl = new GL20()
        {
            @Override
            public void glGenBuffers(int n, IntBuffer buffers)
            {
                for (int i = 0; i < n; i++)
                {
                    made.add(made.size() + 1);
                    buffers.put(i, made.size());
                }
            }

            @Override
            public void glDeleteBuffers(int n, IntBuffer buffers)
            {
                for (int i = 0; i < n; i++)
                    if (buffers.get(i) != 0)
                        deleted.add(buffers.get(i));
            }
        };
        try
        {
            // Two frames with tangents, colors and skin; one frame interleaved
            float[] vertices = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1};
            MeshData skinned = new MeshData(vertices, new byte[18], null, new byte[12], new byte[12], new float[] {0, 0, 1, 0, 0, 1}, new byte[12], new short[] {0, 1, 2}, 2);
            skinned.name = "skinned";
            meshes.addMesh(skinned, true, null);
            meshes.addMesh(read("walker", TEXT_MODEL.getBytes()), true, new InterleavedMesh());
            meshes.unloadAll();
        }
        finally
        {
            GL20.gl = gl;
        }
        Collections.sort(deleted);
        // made is already in ascending order, so equality after sorting means every id was deleted
        // exactly once and no other id was.
        assertEquals(made, deleted);
    }

    /**
     * Writes a chunk header: an int 0, the four-letter tag, the element count and a long 0.
     */
    static void chunk(DataOutputStream out, String tag, int count) throws IOException
    {
        out.writeInt(0);
        out.writeBytes(tag);
        out.writeInt(count);
        out.writeLong(0);
    }

    @Test
    public void missingDataGivesPlaceholderOrError()
    {
        // An unknown mesh name gives a 3-vertex placeholder, and the same object again on the next
        // lookup.
        Mesh placeholder = meshes.getMesh("no_such_model");
        assertEquals(3, placeholder.getVertexCount());
        assertSame(placeholder, meshes.getMesh("no_such_model"));
        assertEquals(null, read("bad", "OBJ 1\n".getBytes()));

        TextureManager textures = new TextureManager();
        assertTrue(textures.exists("flag_eu"));
        assertFalse(textures.exists("flag_none"));
        assertEquals(0, textures.loadTexture("flag_none"));
        try
        {
            // The IllegalStateException from readSource comes out of createShader when a source is
            // missing.
            new ShaderManager().createShader("none", "simple_vs", "no_such_ps");
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void floatToHalfRoundsAndSaturates()
    {
        float[] values = {0f, -0f, 1f, -2f, 0.5f, 65504f, 1e6f, -1e6f, 1f + 1f / 1024, 1f + 1f / 4096, (float) Math.pow(2, -24), 1e-9f, Float.NaN};
        int[] halves = {0, 0x8000, 0x3c00, 0xc000, 0x3800, 0x7bff, 0x7c00, 0xfc00, 0x3c01, 0x3c00, 0x0001, 0, 0x7e00};
        // The result is masked with 0xffff because the short sign-extends; otherwise 0xc000 would
        // compare as a negative int.
        for (int i = 0; i < values.length; i++)
            assertEquals("half of " + values[i], halves[i], Utility.floatToHalf(values[i]) & 0xffff);
    }

    @Test
    public void tangentsFollowTheTextureAndItsHandedness()
    {
        float[] vertices = {0, 0, 0, 1, 0, 0, 0, 1, 0};
        byte[] normals = {0, 0, 127, 0, 0, 127, 0, 0, 127};
        short[] indices = {0, 1, 2};
        MeshData data = new MeshData(vertices, normals, null, null, null, new float[] {0, 0, 1, 0, 0, 1}, null, indices, 1);
        data.computeTangents();
        // The triangle lies in the XY plane with U running along +X, so the tangent is +X as 127,
        // with handedness +127 in the fourth byte.
        assertEquals("[127, 0, 0, 127]", Arrays.toString(Arrays.copyOf(data.tangents, 4)));

        // Mirrored V: the same tangent, with the sign flipped
        MeshData mirrored = new MeshData(vertices, normals, null, null, null, new float[] {0, 1, 1, 1, 0, 0}, null, indices, 1);
        mirrored.computeTangents();
        assertEquals("[127, 0, 0, -127]", Arrays.toString(Arrays.copyOf(mirrored.tangents, 4)));

        // A second frame, turned and tilted, gets its own tangent, against its own normal
        float[] frames = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, -1, 0, 0};
        byte[] frameNormals = {0, 0, 127, 0, 0, 127, 0, 0, 127, 0, -89, 89, 0, -89, 89, 0, -89, 89};
        MeshData moving = new MeshData(frames, frameNormals, null, null, null, new float[] {0, 0, 1, 0, 0, 1}, null, indices, 2);
        moving.computeTangents();
        // Tangents take 4 bytes per vertex and 12 per frame, so bytes 8 to 15 are frame 0's last
        // vertex and frame 1's first. In frame 1, U runs from vertex 0 toward (0, 1, 1), so its
        // tangent is (0, 89, 89), about 127 / √2 for each component.
        assertEquals("[127, 0, 0, 127, 0, 89, 89, 127]", Arrays.toString(Arrays.copyOfRange(moving.tangents, 8, 16)));
    }

    @Test
    public void windHoldsThePoleEdgeOnlyWhenPinned()
    {
        // 200 vertices in rows of 10 make 20 columns. get(1) is vertex 0's out-of-plane value,
        // which pinning holds at zero on the pole column.
        WindSimulation pinned = new WindSimulation(0, 200, 10f, true);
        WindSimulation free = new WindSimulation(0, 200, 10f, false);
        pinned.update(0.3f);
        free.update(0.3f);
        assertEquals(0f, pinned.getPositions().get(1), 0f);
        assertTrue(Math.abs(free.getPositions().get(1)) > 0.01f);
        for (int i = 0; i < 200; i++)
        {
            float x = pinned.getNormals().get(i * 3), y = pinned.getNormals().get(i * 3 + 1), z = pinned.getNormals().get(i * 3 + 2);
            assertEquals(1f, x * x + y * y + z * z, 1e-4f);
            assertTrue(y < 0 && Math.abs(pinned.getOffsets().get(i)) <= 1f);
        }
    }

    @Test
    public void frameTimerMeasuresSecondsAndStartsAfreshAfterReset()
    {
        FrameTimer timer = new FrameTimer();
        // The first tick has no earlier tick to measure from, so it reports 0.
        timer.tick();
        assertEquals(0f, timer.deltaTime, 0f);
        // Robolectric simulates SystemClock, so sleep advances it by exactly the time asked for,
        // which is what lets the 1e-4 tolerance hold.
        SystemClock.sleep(250);
        timer.tick();
        assertEquals(0.25f, timer.deltaTime, 1e-4f);
        timer.reset();
        // After reset the next tick counts as a first tick again, so the 5 seconds are not
        // measured.
        SystemClock.sleep(5000);
        timer.tick();
        assertEquals(0f, timer.deltaTime, 0f);
    }

    @Test
    public void savedStatesComeBackThroughTheirCreators()
    {
        PreferenceSlider.SavedState slider = new PreferenceSlider.SavedState(AbsSavedState.EMPTY_STATE);
        slider.value = 7;
        PreferenceColor.SavedState color = new PreferenceColor.SavedState(AbsSavedState.EMPTY_STATE);
        color.text = "#FF00FF00";

        // Both states share one parcel and are read back in the order they were written, after
        // rewinding to position 0.
        Parcel parcel = Parcel.obtain();
        slider.writeToParcel(parcel, 0);
        color.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(7, PreferenceSlider.SavedState.CREATOR.createFromParcel(parcel).value);
        assertEquals("#FF00FF00", PreferenceColor.SavedState.CREATOR.createFromParcel(parcel).text);
        assertEquals(3, PreferenceSlider.SavedState.CREATOR.newArray(3).length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintedDrawableDrawsCenteredAtThreeQuarters()
    {
        // A fresh drawable, with no bounds of its own
        ShapeDrawable source = new ShapeDrawable();
        source.setIntrinsicWidth(20);
        source.setIntrinsicHeight(40);
        TintedBitmapDrawable tinted = new TintedBitmapDrawable(source);
        tinted.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
        // The 20×40 image keeps its own size inside the 100×200 bounds. It is centered across, at
        // x 40 to 59, and centered on three quarters of the height, at y 130 to 169 around 150.
        tinted.setBounds(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        tinted.draw(new Canvas(bitmap));
        assertEquals(0xffff0000, bitmap.getPixel(40, 130));
        assertEquals(0xffff0000, bitmap.getPixel(59, 169));
        // The pixels just past each edge must be fully transparent; they are ORed together, so any
        // color in any of them fails.
        assertEquals(0, bitmap.getPixel(39, 130) | bitmap.getPixel(40, 129) | bitmap.getPixel(60, 169) | bitmap.getPixel(59, 170));
    }
}
