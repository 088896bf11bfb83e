/*
 * Decodes mesh files from a stream into MeshData. A four-byte header picks either a text reader or
 * a big-endian binary chunk reader. The MeshData holds per-frame positions and normals, optional
 * tangents, colors and skin data, shared UVs and triangle indices, and a map of named Tag frames.
 * upload copies one MeshData into GL buffer objects: a position and normal buffer for each frame,
 * tangent buffers when asked, and one shared set of index, UV, color and joint buffers. Drawing
 * runs drawFrame, drawTriangles, then unbindBuffers, so it needs a prior upload, and
 * releaseBuffers deletes the buffers; upload, the render methods and releaseBuffers synchronize on
 * the mesh.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Mesh
{
	/**
	 * Per-frame vertex count from MeshData.getVertexCount; triangleCount is the index count
	 * divided by three, and indexCount, set from the index buffer's capacity, is what
	 * drawTriangles draws.
	 */
	protected int vertexCount;
	protected int triangleCount;
	protected int indexCount;
	/**
	 * One MeshCounts entry of buffer ids per frame; tangentBuffer is 0 when there is none.
	 */
	protected MeshCounts[] frames;

	/**
	 * GL type of position and UV data; upload switches it to half float when both the device and
	 * usesHalfFloat allow it, and drawFrame passes it for attribute slots 0, 4 and 6.
	 */
	protected int componentType = GLES20.GL_FLOAT;
	/**
	 * Buffer ids stay 0 until upload creates them; drawFrame binds colors only when colorBuffer is
	 * above 0.
	 */
	private int texCoordBuffer = 0;
	private int colorBuffer = 0;
	protected int indexBuffer = 0;

	/**
	 * Filled by upload only when the data has joint indices or weights, at four bytes per vertex;
	 * releaseBuffers deletes both.
	 */
	protected int jointIndexBuffer = 0;
	protected int jointWeightBuffer = 0;
	
	public String name;
	/**
	 * Set from MeshData.userData by upload; the readers fill that with tag name to Tag entries
	 * only when at least one tag was read, so it can be null.
	 */
	protected LinkedHashMap tags = null;
	
	/**
	 * Builds the shared one-frame default Tag on first construction: at the origin, with up along
	 * +Z and forward along +X.
	 */
	public Mesh()
	{
		if(defaultFrame == null)
		{
			defaultFrame = new Tag(1);
			defaultFrame.setPosition(0f, 0f, 0f, 0);
			defaultFrame.setUp(0f, 0f, 1f, 0);
			defaultFrame.setForward(1f, 0f, 0f, 0);
		}
	}


	/**
	 * Static, so every Mesh shares the same default tag.
	 */
	private static Tag defaultFrame = null;


	// Vertices in one frame, as of the last upload
	public int getVertexCount()
	{
		return vertexCount;
	}

	/**
	 * frames is allocated by upload, so this needs an upload with vertices first; a single frame
	 * gives 0.
	 */
	public int getLastFrameIndex()
	{
		return frames.length - 1;
	}
	
	
	/**
	 * Returns null when the header can't be read or matches neither tag, or when the chosen reader
	 * fails; otherwise the MeshData gets meshName as its name.
	 */
	public static MeshData loadMesh(String meshName, InputStream meshStream)
	{
		MeshData encodedModel;
		
		boolean binary;
		{
			try
			{
				byte[] tempTag = new byte[4];
				// A stream shorter than four bytes throws here and lands in the catch below.
				new DataInputStream(meshStream).readFully(tempTag, 0, tempTag.length);
				if(tempTag[0] == 'T' &&
				   tempTag[1] == 'M' &&
				   tempTag[2] == 'D' &&
				   tempTag[3] == 'L')
				{
					binary = false;
				}
				else if(tempTag[0] == 'B' &&
					tempTag[1] == 'M' &&
					tempTag[2] == 'D' &&
					tempTag[3] == 'L')
				{
					binary = true;
				}
				else
				{
					Log2.error("MeshManager: ERROR, encoding tag is neither binary nor text: " + meshName);
					return null;
				}
				// Rewinds so the chosen reader starts at the header again: the text reader parses
				// the tag line for its version, and the binary reader skips the four tag bytes. A
				// stream that can't reset throws, and the load returns null.
				meshStream.reset();
			}
			catch(Exception e)
			{
				Log2.error("MeshManager: ERROR reading " + meshName);
				return null;
			}
		}
		
		if(binary) encodedModel = readBinaryModel(meshStream);
		else encodedModel = readTextModel(meshStream);
		
		if(encodedModel != null)
		{
			encodedModel.name = meshName;
		}
		
		return encodedModel;
	}

	
	/**
	 * Parses the lowercased text line by line. Keyword lines set which array the following data
	 * lines fill, and allocate it from the count in their second field. Data lines need at least
	 * three fields and skip their first. Any parse or index error logs the line number and text
	 * and returns null.
	 */
	private static MeshData readTextModel(InputStream meshStream)
	{
		MeshData returnModel;
		
		float[] vertices = null;
		float[] texCoords = null;
		byte[] normals = null;
		byte[] tangents = null;
		byte[] jointWeights = null;
		byte[] jointIndices = null;
		byte[] colors = null;
		short[] indices = null;
		
		int version = 0;
		
		LinkedHashMap tagMap = new LinkedHashMap();
		Tag currentTag = null;
		
		int elementType = 0;
		int vCount = 0;
		int nCount = 0;
		int tCount = 0;
		int taCount = 0;
		int sCount = 0;
		int cCount = 0;
		int iCount = 0;
		int tagCount = 0;
		
		int numFrames = 1;
		
		String currentLine = "";
		int lineCount = 0;
		
		try
		{
			// Reads only what available() reports, so the whole file must be available up front.
			byte[] input = new byte[meshStream.available()];
			new DataInputStream(meshStream).readFully(input);
			
			String mesh = new String(input, "ascii");
			
			// Lowercasing the whole file makes keywords and tag names case-insensitive; each line
			// is then trimmed and split on single whitespace characters, so doubled spaces give
			// empty fields.
			String [] lines = mesh.toLowerCase(Locale.ENGLISH).split("\n");
			
			// Tag frames default to 1 unless a numtagframes line comes before the tag headers,
			// since each Tag is sized when its header is read.
			int numTagFrames = 1;
			
			for(int l = 0; l < lines.length; l++)
			{
				lineCount++;
				currentLine = lines[l].trim();
				
				String [] elements = currentLine.split("\\s");
				
				// Keywords are found with contains, so order matters: numtagframes must be tested
				// before tag, which it contains, and any line holding a keyword is taken as a
				// header.
				if(currentLine.contains("vertex"))
				{
					// Position, normal and tangent arrays are allocated only at their first header
					// and sized for every frame, so numframes must come before that header. Later
					// headers of the same kind keep writing where the last frame stopped. For
					// example, 100 vertices over 4 frames gives 1200 floats.
					vertices = vertices == null ? new float[ Integer.parseInt(elements[1]) * 3 * numFrames] : vertices;
					elementType = 1;
				}
				else if(currentLine.contains("normal"))
				{
					normals = normals == null ? new byte[Integer.parseInt(elements[1]) * 3 * numFrames] : normals;
					elementType = 4;
				}
				else if(currentLine.contains("tangent"))
				{
					tangents = tangents == null ? new byte[Integer.parseInt(elements[1]) * 4 * numFrames] : tangents;
					elementType = 7;
				}
				else if(currentLine.contains("skindata"))
				{
					int ct = Integer.parseInt(elements[1]);
					jointWeights = jointWeights == null ? new byte[ct * 4] : jointWeights;
					jointIndices = jointIndices == null ? new byte[ct * 4] : jointIndices;
					elementType = 8;
				}
				else if(currentLine.contains("tc"))
				{
					// UV, color and index arrays are reallocated at each of their headers rather
					// than reused.
					texCoords = new float[Integer.parseInt(elements[1]) * 2];
					elementType = 2;
				}
				else if(currentLine.contains("color"))
				{
					colors = new byte[Integer.parseInt(elements[1]) * 4];
					elementType = 3;
				}
				else if(currentLine.contains("winding"))
				{
					indices = new short[Integer.parseInt(elements[1]) * 3];
					elementType = 5;
				}
				else if(currentLine.contains("tmdl"))
				{
					version = Integer.parseInt(elements[1]);
				}
				else if(currentLine.contains("numframes"))
				{
					numFrames = Integer.parseInt(elements[1]);
				}
				else if(currentLine.contains("numtagframes"))
				{
					numTagFrames = Integer.parseInt(elements[1]);
				}
				else if(currentLine.contains("tag"))
				{
					// The tag name is every field after the keyword, joined with single spaces.
					String name = "";
					for(int h = 1; h < elements.length; ++h)
					{
						if(!name.contentEquals("")) {name += " ";}
						name += elements[h];
					}
					
					// Each tag line starts a new Tag sized to the current numTagFrames and
					// restarts its frame counter; a repeated name replaces the earlier map entry.
					currentTag = new Tag(numTagFrames);
					currentTag.setName(name);
					tagMap.put(name, currentTag);
					
					elementType = 6;
					tagCount = 0;
				}
				else if(currentLine.contains("frame"))
				{}
				else if(elements.length > 2)
				{

					// Lines naming a frame carry no data and were skipped above; here elementType,
					// set by the latest header, picks the target array, and each counter advances
					// by the number of values per entry.
					switch (elementType)
					{
					case 1: //vertices
						vertices[vCount] = Float.parseFloat(elements[1]);
						vertices[vCount + 1] = Float.parseFloat(elements[2]);
						vertices[vCount + 2] = Float.parseFloat(elements[3]);
						vCount += 3;
						break;
					case 2: //tex coords
						texCoords[tCount] = Float.parseFloat(elements[1]);
						texCoords[tCount + 1] = Float.parseFloat(elements[2]);
						tCount += 2;
						break;
					case 3: //colors
					{
						// Colors are parsed as shorts and then cast, so values 0 to 255 fit one
						// byte each: 255 becomes the byte -1, which GL reads back as 255 unsigned.
						short a = Short.parseShort(elements[1]);
						short b = Short.parseShort(elements[2]);
						short c = Short.parseShort(elements[3]);
						short d = Short.parseShort(elements[4]);
						
						colors[cCount] = (byte)a;
						colors[cCount+1] = (byte)b;
						colors[cCount+2] = (byte)c;
						colors[cCount+3] = (byte)d;
						
						cCount += 4;
						break;
					}
					case 4: //normals
					{
						// Unit normals are scaled to signed bytes by 127 and truncated toward
						// zero; for example 1.0 becomes 127 and -0.5 becomes -63.
						float nf = 127.0f;
						float a = Float.parseFloat(elements[1]) * nf;
						float b = Float.parseFloat(elements[2]) * nf;
						float c = Float.parseFloat(elements[3]) * nf;
						
						normals[nCount] = (byte)a;
						normals[nCount + 1] = (byte)b;
						normals[nCount + 2] = (byte)c;
						
						nCount += 3;
						break;
					}
					case 5: //indices
						indices[iCount] = (short)Integer.parseInt(elements[1]);
						indices[iCount + 1] = (short)Integer.parseInt(elements[2]);
						indices[iCount + 2] = (short)Integer.parseInt(elements[3]);
						iCount += 3;
						break;
					case 6: //tags
					{
						float px = Float.parseFloat(elements[1]);
						float py = Float.parseFloat(elements[2]);
						float pz = Float.parseFloat(elements[3]);
						
						float ux = Float.parseFloat(elements[4]);
						float uy = Float.parseFloat(elements[5]);
						float uz = Float.parseFloat(elements[6]);
						
						float fx;
						float fy;
						float fz;
						
						// Each data line after a tag header is one frame of that tag: position,
						// up, and from version 8 a forward vector; older files reuse up as
						// forward.
						currentTag.setPosition(px, py, pz, tagCount);
						currentTag.setUp(ux, uy, uz, tagCount);
						
						if(version >= 8)
						{
							fx = Float.parseFloat(elements[7]);
							fy = Float.parseFloat(elements[8]);
							fz = Float.parseFloat(elements[9]);
							currentTag.setForward(fx, fy, fz, tagCount);
						}
						else
						{
							currentTag.setForward(ux, uy, uz, tagCount);
						}
						
						tagCount++;
						break;
					}
					case 7:		//tangents
					{
						// Tangents use the same 127 scaling as normals, with a fourth component.
						float nf = 127.0f;
						float a = Float.parseFloat(elements[1]) * nf;
						float b = Float.parseFloat(elements[2]) * nf;
						float c = Float.parseFloat(elements[3]) * nf;
						float d = Float.parseFloat(elements[4]) * nf;
						
						tangents[taCount] = (byte)a;
						tangents[taCount + 1] = (byte)b;
						tangents[taCount + 2] = (byte)c;
						tangents[taCount + 3] = (byte)d;
						
						taCount += 4;
						break;
					}
					case 8:
					{
						// Each skin line holds four joint indices and then four weights; the
						// weights go through short like colors, so values up to 255 survive the
						// byte cast.
						jointIndices[sCount] = Byte.parseByte(elements[1]);
						jointIndices[sCount+1] = Byte.parseByte(elements[2]);
						jointIndices[sCount+2] = Byte.parseByte(elements[3]);
						jointIndices[sCount+3] = Byte.parseByte(elements[4]);
						
						jointWeights[sCount] = (byte)Short.parseShort(elements[5]);
						jointWeights[sCount+1] = (byte)Short.parseShort(elements[6]);
						jointWeights[sCount+2] = (byte)Short.parseShort(elements[7]);
						jointWeights[sCount+3] = (byte)Short.parseShort(elements[8]);
						
						sCount += 4;					
						break;
					}
					}
				}
				
			}

			// These checks run only with Java assertions enabled; they compare per-frame UV,
			// position and normal counts.
			assert(tCount / 2 == vCount / numFrames / 3);
			assert(tCount / 2 == nCount / numFrames / 3);
			assert(tCount == texCoords.length);
			returnModel = new MeshData(vertices, normals, tangents, jointIndices, jointWeights, texCoords, colors, indices, numFrames);
			
			// The tag map is attached only when it is non-empty; otherwise userData is left unset
			// here.
			if(tagMap.size() > 0) returnModel.userData = tagMap;
			
			return returnModel;
		}
		catch (Exception e)
		{
			Log2.error("ERROR reading model, line " + lineCount + ", " + currentLine);
			returnModel = null;
		}
	
		return returnModel;
	}



	/**
	 * Reads big-endian chunks in a fixed order: a header, WIND indices, TEXT UVs, optional COLR
	 * and SKIN, VERT positions and NORM normals. From version 5 come an optional TANG (version 10
	 * on) and a required TAGS. Each chunk has 4 skipped bytes, a four-byte tag, a count and 8 more
	 * skipped bytes, except VERT. A wrong required tag throws, which the catch turns into a logged
	 * null.
	 */
	private static MeshData readBinaryModel(InputStream meshStream)
	{
		MeshData returnModel = null;
		
		LinkedHashMap tagMap = new LinkedHashMap();

		short[] indices;
		float[] vertices;
		byte[] normals = null;
		byte[] tangents = null;
		byte[] jointIndices = null;
		byte[] jointWeights = null;
		float[] texCoords;
		byte[] colors = null;
		
		try
		{
			DataInputStream dis = new DataInputStream(meshStream);

			byte[] tempTag = new byte[4];

			// Skips the format tag already checked by loadMesh.
			dis.skip(4);
			
			int fileVersion = dis.readInt();
			dis.readInt(); //unused header value
			
			int numFrames = dis.readInt();
			int numTagFrames;
			// Both branches consume 12 bytes after numFrames, so the indices chunk starts at the
			// same offset; files before version 11 use numFrames for tags too.
			if(fileVersion >= 11)
			{
				numTagFrames = dis.readInt();
				dis.skip(8);
			}
			else
			{
				dis.skip(12);
				numTagFrames = numFrames;
			}


			//read indices
			{
				dis.skip(4);
				dis.readFully(tempTag, 0, 4);
				if(tempTag[0] != 'W' || tempTag[1] != 'I' || tempTag[2] != 'N' || tempTag[3] != 'D')
				{
					Log2.error(" - invalid chunk tag: " + new String(tempTag) + ", expected WIND");
					throw new Exception();
				}

				// The count is a triangle count; each index takes two bytes, so 10 triangles read
				// 60 bytes.
				int expectedIndices = dis.readInt() * 3;		//num tris * 3
				dis.skip(8);

				byte[] indices8 = new byte[expectedIndices * 2];
				dis.readFully(indices8);

				indices = new short[expectedIndices];

				int i8 = 0;
				for(int i16 = 0; i16 < indices.length; i16++)
				{
					// Joins the signed high byte with the masked low byte, so bytes 0x01, 0x02
					// give 258; values above 32767 wrap negative in the short but are drawn as
					// unsigned.
					indices[i16] = (short)((indices8[i8] << 8) + (indices8[i8+1] & 0xff));
					i8 += 2;
				}
			}
			
			//read UVs
			{
				dis.skip(4);
				dis.readFully(tempTag, 0, 4);
				if(tempTag[0] != 'T' || tempTag[1] != 'E' || tempTag[2] != 'X' || tempTag[3] != 'T')
				{
					Log2.error(" - invalid chunk tag: " + new String(tempTag) + ", expected TEXT");
					throw new Exception();
				}

				// Counted in vertices, at two floats each and four bytes per float.
				int expectedUVs = dis.readInt() * 2;	//num verts * 2
				dis.skip(8);

				byte[] uvs8 = new byte[expectedUVs * 4];
				dis.readFully(uvs8);

				texCoords = new float[expectedUVs];

				int i8 = 0;
				for(int i32 = 0; i32 < texCoords.length; i32++)
				{
					// Rebuilds a big-endian int from four bytes, with only the top one left
					// signed, then reinterprets its bits as a float.
					int sourceInt = (uvs8[i8 + 0] << 24) | ((uvs8[i8 + 1] & 0xff) << 16) | ((uvs8[i8 + 2] & 0xff) << 8) | (uvs8[i8 + 3] & 0xff);
					texCoords[i32] = Float.intBitsToFloat(sourceInt);
					i8 += 4;
				}

			}
			
			//read vertex colors and bones, if present
			{
				// The tag read here is checked for COLR, then SKIN, and must then be VERT, so the
				// optional chunks may only appear in that order; each one present reads the next
				// tag before falling through.
				dis.skip(4);
				dis.readFully(tempTag, 0, 4);

				//vertex / bone colors
				if(tempTag[0] == 'C' && tempTag[1] == 'O' && tempTag[2] == 'L' && tempTag[3] == 'R')
				{
					int numColorSets = dis.readInt();
					
					// Four color bytes per entry, stored as read.
					colors = new byte[numColorSets * 4];

					dis.skip(8);
					dis.readFully(colors);

					
					dis.skip(4);
					dis.readFully(tempTag, 0, 4);
				}


				//vertex / bone skinning
				if(tempTag[0] == 'S' && tempTag[1] == 'K' && tempTag[2] == 'I' && tempTag[3] == 'N')
				{
					int numSkinSets = dis.readInt();

					byte[] tempSkins = new byte[numSkinSets * 8];
					
					Log2.info("  - contains skin data");
					dis.skip(8);
					dis.readFully(tempSkins);

					jointIndices = new byte[numSkinSets * 4];
					jointWeights = new byte[numSkinSets * 4];

					// Each source entry is 8 bytes, four joint indices then four weights, while
					// each output stride is 4, hence ni = si / 2; the second entry (si = 8) lands
					// at 4.
					for(int si = 0; si < tempSkins.length; si+=8)
					{
						int ni = si/2;
						jointIndices[ni] = tempSkins[si];
						jointIndices[ni + 1] = tempSkins[si + 1];
						jointIndices[ni + 2] = tempSkins[si + 2];
						jointIndices[ni + 3] = tempSkins[si + 3];
						jointWeights[ni] = tempSkins[si + 4];
						jointWeights[ni + 1] = tempSkins[si + 5];
						jointWeights[ni + 2] = tempSkins[si + 6];
						jointWeights[ni + 3] = tempSkins[si + 7];
					}

					dis.skip(4);
					dis.readFully(tempTag, 0, 4);
				}
			}
			

			//read vertices
			{
				if(tempTag[0] != 'V' || tempTag[1] != 'E' || tempTag[2] != 'R' || tempTag[3] != 'T')
				{
					Log2.error(" - invalid chunk tag: " + new String(tempTag) + ", expected VERT");
					throw new Exception();
				}

				// Positions for all frames are stored together. Unlike other chunks, what follows
				// the count is the scale: before version 9 an int plus 4 skipped bytes, where 0
				// means 128, and from version 9 on a single float.
				int expectedVerts = dis.readInt() * 3 * numFrames;			//num verts * 3 * numFrames
				vertices = new float[expectedVerts];

				float multiplier;

				if(fileVersion < 9)
				{
					int m = dis.readInt();
					multiplier = (m == 0 ? 128 : m);
					dis.skip(4);
				}
				else
				{
					multiplier = dis.readFloat();
				}


				byte[] vertices8 = new byte[expectedVerts * 2];
				dis.readFully(vertices8);

				int i8 = 0;
				for(int i16 = 0; i16 < vertices.length; i16++)
				{
					// Signed 16-bit fixed point divided by the scale; a raw 256 with the default
					// scale of 128 gives 2.0.
					vertices[i16] = ((vertices8[i8] << 8) + (vertices8[i8+1] & 0xff)) / multiplier;
					i8 += 2;
				}
			}

			//read normals
			{
				dis.skip(4);
				dis.readFully(tempTag, 0, 4);
				if(tempTag[0] != 'N' || tempTag[1] != 'O' || tempTag[2] != 'R' || tempTag[3] != 'M')
				{
					Log2.error(" - invalid chunk tag: " + new String(tempTag) + ", expected NORM");
					throw new Exception();
				}

				// Three signed bytes per vertex per frame, kept raw.
				int expectedNorms = dis.readInt() * 3 * numFrames;
				normals = new byte[expectedNorms];

				dis.skip(8);
				dis.readFully(normals);
			}
			
			// Files before version 5 end after the normals, with no tangents or tags.
			if(fileVersion >= 5)
			{
				dis.skip(4);
				dis.readFully(tempTag, 0, 4);

				if(fileVersion >= 10)
				{
					// If TANG is absent, the tag already read must be TAGS.
					if(tempTag[0] == 'T' && tempTag[1] == 'A' && tempTag[2] == 'N' && tempTag[3] == 'G')
					{
						Log2.info("  - contains tangents");
						int expectedTangs = dis.readInt() * 4 * numFrames;
						tangents = new byte[expectedTangs];

						dis.skip(8);
						dis.readFully(tangents);

						dis.skip(4);
						dis.readFully(tempTag, 0, 4);
					}
				}

				//read tags
				{
					if(tempTag[0] != 'T' || tempTag[1] != 'A' || tempTag[2] != 'G' || tempTag[3] != 'S')
					{
						Log2.error(" - invalid chunk tag: " + new String(tempTag) + ", expected TAGS");
						throw new Exception();
					}

					int num = dis.readInt();
					dis.skip(8);

					short bytesPerFloat = 4;
					// Tag frames are 9 floats, with a forward vector, from version 8, and 6
					// before; version 8 with 2 tag frames reads 72 bytes per tag.
					short floatsPerTagFrame = (short)(fileVersion >= 8 ? 9 : 6);
					int expectedTags = (bytesPerFloat * floatsPerTagFrame) * numTagFrames;	// bytes per tag
					byte[] tags = new byte[expectedTags];

					byte[] tagName = new byte[16];
					// The wrapped buffer is big-endian by default, matching the file, and is
					// rewound for each tag since the same byte array is refilled.
					ByteBuffer tbb = ByteBuffer.wrap(tags);

					for(int n = 0; n < num; n++)
					{
						Tag currentTag = new Tag(numTagFrames);

						dis.readFully(tagName, 0, tagName.length);
						dis.readFully(tags, 0, tags.length);
						((Buffer) tbb).position(0);

						for(int ni = 0; ni < numTagFrames; ni++)
						{
							currentTag.setPosition(tbb.getFloat(), tbb.getFloat(), tbb.getFloat(), ni);
							float upx = tbb.getFloat();
							float upy = tbb.getFloat();
							float upz = tbb.getFloat();
							currentTag.setUp(upx, upy, upz, ni);
							
							// Before version 8 the up vector doubles as forward.
							if(fileVersion >= 8)
							{
								upx = tbb.getFloat();
								upy = tbb.getFloat();
								upz = tbb.getFloat();
							}
							currentTag.setForward(upx, upy, upz, ni);
						}
						
						// The 16-byte name is decoded with the platform charset and trimmed, which
						// also strips NUL padding; the Tag gets a lowercased name while the map
						// key keeps the file's case.
						String thisName = new String(tagName).trim();
						currentTag.setName(thisName.toLowerCase(Locale.ENGLISH));
						
						tagMap.put(thisName, currentTag);
					}
				}
			}

			returnModel = new MeshData(vertices, normals, tangents, jointIndices, jointWeights, texCoords, colors, indices, numFrames);
			
			if(tagMap.size() > 0) returnModel.userData = tagMap;
		}
		catch (Exception e)
		{
			Log2.error(" - ERROR reading model!");
			returnModel = null;
		}

		return returnModel;
	}


	/**
	 * Sets tags, triangleCount, vertexCount and name first. With zero vertices it returns there,
	 * before frames, componentType or any GL buffer is touched.
	 */
	public synchronized void upload(MeshData importData, boolean useTangentSpace)
	{		
		tags = importData.userData;

		// indexBytes below uses 2 bytes per index.
		int numIndices = importData.indices.length;
		triangleCount = numIndices / 3;
		
		vertexCount = importData.getVertexCount();
		name = importData.name != null ? importData.name : "CreatedFromData";

		if(vertexCount == 0)
		{
			return;
		}

		frames = new MeshCounts[importData.frameCount];

		int uvFloats = vertexCount * 2;
		int vertexFloatsPerFrame = vertexCount * 3;
		// Tangents, colors and joint data take four bytes per vertex; normals take three, which is
		// why normBuf is sized by the per-frame float count but in bytes.
		int quadBytesPerFrame = vertexCount * 4;		//4 bytes per vertex
	
		boolean useHalfFloat = GL20.gl.supportsHalfFloat() && usesHalfFloat();

		componentType = useHalfFloat ? 36193 : GLES20.GL_FLOAT;		//36193 = GL_HALF_FLOAT_OES

		// For example, 100 vertices give 300 components, so 600 bytes as half floats or 1200 as
		// floats.
		int vertexBytes = vertexFloatsPerFrame * ( useHalfFloat ? 2 : 4 );
		int uvBytes = uvFloats * ( useHalfFloat ? 2 : 4 );
		int indexBytes = numIndices * 2;

		// Sized for one frame's positions, three per vertex, so it can also hold the two UV values
		// per vertex converted later.
		short[] tempHalfFloats = useHalfFloat ? new short[vertexFloatsPerFrame] : null;
		if(useTangentSpace && importData.tangents == null)
		{
			Log2.info("  - No tangents in data, generating");
			// Runs before the per-frame loop reads importData.tangents.
			importData.computeTangents();
		}


		// Room for two ints of buffer ids, the most generated by one glGenBuffers call here;
		// floatBuf and normBuf are reused for every frame.
		ByteBuffer bufferIds = ByteBuffer.allocateDirect(8);
		bufferIds.order(ByteOrder.nativeOrder());
		ByteBuffer floatBuf = ByteBuffer.allocateDirect(vertexBytes);
		floatBuf.order(ByteOrder.nativeOrder());
		ByteBuffer normBuf = ByteBuffer.allocateDirect(vertexFloatsPerFrame);
		normBuf.order(ByteOrder.nativeOrder());
		
		IntBuffer iBufferIds = bufferIds.asIntBuffer();

		for(int f = 0; f < importData.frameCount; f++)
		{
			frames[f] = new MeshCounts(this);
			MeshCounts frame = frames[f];

			// Normals share this offset because both arrays hold three values per vertex.
			int vertexFloatOffset = f * vertexFloatsPerFrame;
			
			if(useHalfFloat)
			{
				for(int i = vertexFloatOffset, t = 0; i < vertexFloatOffset + vertexFloatsPerFrame; i++, t++)
				{
					tempHalfFloats[t] = Utility.floatToHalf(importData.vertices[i]);
				}

				// The views start at floatBuf's position, which is reset to 0 after each frame, so
				// each frame overwrites the previous one.
				ShortBuffer sb = floatBuf.asShortBuffer();
				sb.put(tempHalfFloats, 0, vertexFloatsPerFrame);
			}
			else
			{
				FloatBuffer vbb = floatBuf.asFloatBuffer();
				vbb.put(importData.vertices, vertexFloatOffset, vertexFloatsPerFrame);
			}

			((Buffer) floatBuf).position(0);
			
			// Resetting the position afterwards matters: without it the next frame's put would
			// overflow normBuf.
			normBuf.put(importData.normals, vertexFloatOffset, vertexFloatsPerFrame);
			((Buffer) normBuf).position(0);

			// Generates this frame's position and normal ids together.
			GL20.gl.glGenBuffers(2, iBufferIds);

			frame.positionBuffer = iBufferIds.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frame.positionBuffer);
			GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBytes, floatBuf, GLES20.GL_STATIC_DRAW);

			frame.normalBuffer = iBufferIds.get(1);
			GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frame.normalBuffer);
			GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexFloatsPerFrame, normBuf, GLES20.GL_STATIC_DRAW);

			if(useTangentSpace)
			{
				// A fresh direct buffer per frame, read from the tangent array at four bytes per
				// vertex per frame.
				ByteBuffer tangentBuf = ByteBuffer.allocateDirect(quadBytesPerFrame);
				tangentBuf.order(ByteOrder.nativeOrder());
				int tangentByteOffset = f * quadBytesPerFrame;
				tangentBuf.put(importData.tangents, tangentByteOffset, quadBytesPerFrame);
				((Buffer) tangentBuf).position(0);

				GL20.gl.glGenBuffers(1, iBufferIds);

				frame.tangentBuffer = iBufferIds.get(0);
				GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frame.tangentBuffer);
				GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, quadBytesPerFrame, tangentBuf, GLES20.GL_STATIC_DRAW);
			}
		}

		ByteBuffer uvBuf = Utility.allocateByteBuffer(uvBytes);
		
		// UVs are shared by all frames and uploaded once, in the same component type as positions.
		if(useHalfFloat)
		{
			int uvLength = importData.texCoords.length;
			for(int i = 0; i < uvLength; i++)
			{
				tempHalfFloats[i] = Utility.floatToHalf(importData.texCoords[i]);
			}

			ShortBuffer sb = uvBuf.asShortBuffer();
			sb.put(tempHalfFloats, 0, uvLength);
		}
		else
		{
			FloatBuffer uvBB = uvBuf.asFloatBuffer();
			uvBB.put(importData.texCoords);
		}

		((Buffer) uvBuf).position(0);

		// Indices go into a direct native-order buffer as shorts; indexCount then equals the
		// number of indices.
		ByteBuffer index8Buf = ByteBuffer.allocateDirect(indexBytes);		//index short as bytes
		index8Buf.order(ByteOrder.nativeOrder());

		ShortBuffer indexBuf = index8Buf.asShortBuffer();
		((Buffer) indexBuf).clear();
		indexBuf.put(importData.indices);
		((Buffer) indexBuf).position(0);


		indexCount = indexBuf.capacity();

		// Reuses iBufferIds for the index and UV ids; the per-frame ids were already copied into
		// frames.
		GL20.gl.glGenBuffers(2, iBufferIds);

		indexBuffer = iBufferIds.get(0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBytes, indexBuf, GLES20.GL_STATIC_DRAW);


		texCoordBuffer = iBufferIds.get(1);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
		GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, uvBytes, uvBuf, GLES20.GL_STATIC_DRAW);

		// Colors go into colorBuffer, which drawFrame binds to slot 2 as normalized unsigned
		// bytes.
		if(importData.colors != null)
		{
			ByteBuffer colorBuf = ByteBuffer.allocateDirect(quadBytesPerFrame);
			colorBuf.order(ByteOrder.nativeOrder());
			((Buffer) colorBuf).clear();
			colorBuf.put(importData.colors);
			((Buffer) colorBuf).position(0);

			GL20.gl.glGenBuffers(1, iBufferIds);
			colorBuffer = iBufferIds.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, colorBuffer);
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadBytesPerFrame, colorBuf, GLES20.GL_STATIC_DRAW);
		}

		// Joint indices and weights each fill one buffer of four bytes per vertex.
		if(importData.jointIndices != null)
		{
			ByteBuffer jointIndexBuf = ByteBuffer.allocateDirect(quadBytesPerFrame);
			jointIndexBuf.order(ByteOrder.nativeOrder());
			((Buffer) jointIndexBuf).clear();
			jointIndexBuf.put(importData.jointIndices);
			((Buffer) jointIndexBuf).position(0);

			GL20.gl.glGenBuffers(1, iBufferIds);
			jointIndexBuffer = iBufferIds.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, jointIndexBuffer);
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadBytesPerFrame, jointIndexBuf, GLES20.GL_STATIC_DRAW);
		}

		if(importData.jointWeights != null)
		{
			ByteBuffer jointWeightBuf = ByteBuffer.allocateDirect(quadBytesPerFrame);
			jointWeightBuf.order(ByteOrder.nativeOrder());
			((Buffer) jointWeightBuf).clear();
			jointWeightBuf.put(importData.jointWeights);
			((Buffer) jointWeightBuf).position(0);

			GL20.gl.glGenBuffers(1, iBufferIds);
			jointWeightBuffer = iBufferIds.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, jointWeightBuffer);
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadBytesPerFrame, jointWeightBuf, GLES20.GL_STATIC_DRAW);
		}

		// Leaves both targets unbound so later GL buffer calls don't target these buffers.
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	
	/**
	 * Subclasses can override this to keep full floats; half float is used only when this and the
	 * device both allow it.
	 */
	protected boolean usesHalfFloat()
	{
		return true;
	}

	/**
	 * Draws frame 0 with no blending.
	 */
	public void render(AttribLink attribLink)
	{
		renderFrame(attribLink, 0);
	}	

	/**
	 * A nextFrame of -1 disables blending; the sequence binds attributes and the index buffer,
	 * draws all indices, then unbinds.
	 */
	public synchronized void renderFrame(AttribLink attribLink, int frameNum)
	{
		drawFrame(attribLink, frameNum, -1, 0);

		drawTriangles();
		unbindBuffers();
	}
	
	/**
	 * Frees the per-frame position, normal and tangent buffers plus the shared index, UV, color
	 * and skin buffers; frames may be null.
	 */
	public synchronized void releaseBuffers()
	{
		// 20 bytes hold five ids, the most deleted in one call below.
		ByteBuffer bufferIds = ByteBuffer.allocateDirect(20);
		bufferIds.order(ByteOrder.nativeOrder());
		IntBuffer iBufferIds = bufferIds.asIntBuffer();

		if(frames != null)
		{
			for(int f = 0; f < frames.length; f++)
			{
				iBufferIds.put(0, frames[f].normalBuffer);
				iBufferIds.put(1, frames[f].positionBuffer);
				iBufferIds.put(2, frames[f].tangentBuffer);
				((Buffer) iBufferIds).position(0);
				// A zero tangent id, from a frame without tangents, is ignored by glDeleteBuffers.
				GL20.gl.glDeleteBuffers(3, iBufferIds);
			}
		}

		iBufferIds.put(0, indexBuffer);
		iBufferIds.put(1, texCoordBuffer);
		iBufferIds.put(2, colorBuffer);
		iBufferIds.put(3, jointIndexBuffer);
		iBufferIds.put(4, jointWeightBuffer);
		((Buffer) iBufferIds).position(0);
		// Ids still 0, for buffers never created, are likewise ignored.
		GL20.gl.glDeleteBuffers(5, iBufferIds);
	}

	/**
	 * Blends frameNum toward nextFrame by blendRatio when the shader has the next-frame attribute;
	 * otherwise it draws frameNum alone.
	 */
	public synchronized void renderBlend(AttribLink attribLink, int frameNum, int nextFrame, float blendRatio)
	{
		drawFrame(attribLink, frameNum, nextFrame, blendRatio);

		drawTriangles();
		unbindBuffers();
	}
	
	/**
	 * Binds one frame's attributes and the index buffer but draws nothing; callers follow with
	 * drawTriangles and unbindBuffers. An out-of-range frameNum logs and falls back to frame 0.
	 * nextFrame falls back to 0 only when it is too large, and -1 means no blend.
	 */
	public void drawFrame(AttribLink attribLink, int frameNum, int nextFrame, float blendRatio)
	{
		if(frameNum >= frames.length || frameNum < 0)
		{
			Log2.error("ERROR: Mesh.drawFrame (" + name + ") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}

		if(nextFrame >= frames.length)
		{
			Log2.error("ERROR: Mesh.drawFrame (" + name + ") given a blendFrame outside of frames.length: " + nextFrame);
			nextFrame = 0;
		}

		MeshCounts frame = frames[frameNum];

		// Attribute slots: 0 position, 1 normal, 4 UV, 2 color, 3 tangent. Byte data is passed as
		// normalized, so a normal byte of 127 reads as 1.0.
		attribLink.setAttribBuffer(0, frame.positionBuffer, componentType, false);
		attribLink.setAttribBuffer(1, frame.normalBuffer, GLES20.GL_BYTE, true);
		attribLink.setAttribBuffer(4, texCoordBuffer, componentType, false);

		if(colorBuffer > 0) attribLink.setAttribBuffer(2, colorBuffer, GLES20.GL_UNSIGNED_BYTE, true);
		if(frame.tangentBuffer > 0) attribLink.setAttribBuffer(3, frame.tangentBuffer, GLES20.GL_BYTE, true);


		// Slots 6 to 8 carry the next frame, and uniform 31 the blend ratio; a shader without slot
		// 6 gets no blend even when nextFrame is given.
		if(nextFrame != -1 && attribLink.hasAttrib(6))		//blend with the next frame if the shader supports it
		{
			MeshCounts nextFrameData = frames[nextFrame];
			attribLink.setAttribBuffer(6, nextFrameData.positionBuffer, componentType, false);
			attribLink.setAttribBuffer(7, nextFrameData.normalBuffer, GLES20.GL_BYTE, true);

			if(nextFrameData.tangentBuffer > 0) attribLink.setAttribBuffer(8, nextFrameData.tangentBuffer, GLES20.GL_BYTE, true);

			attribLink.setUniform(31, blendRatio);
		}
		// Left bound for drawTriangles, whose offset 0 refers to this buffer.
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
	}
	
	public void drawTriangles()
	{
		// Reads indexCount indices as unsigned 16-bit values, so a mesh can address at most 65536
		// vertices.
		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	}

	public void unbindBuffers()
	{
		// Clears the bindings set by drawFrame.
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
