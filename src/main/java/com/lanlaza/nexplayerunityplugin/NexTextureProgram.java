/*
 * Draws the frames of an external OES texture, the image stream behind a SurfaceTexture, as a
 * full-screen quad into a framebuffer whose colour target is the 2D texture mTextureId. The
 * constructor generates totalScreens texture names and configures the one at programIndex;
 * getSurfaceTexture wraps that name so a producer can feed frames into it. Each copyFrameToTexture
 * call builds the framebuffers when needed: on the first call, or after setTextureId or
 * setTextureNewId clears the flag. The call compiles the shader program once, binds
 * fbo[programIndex], sets the viewport and has drawSquare draw the quad. setOpenGL3 picks a
 * vertex-array-object path over per-draw client arrays. All of this issues GLES calls, so it must
 * run where a GL context is current.
 */
package com.lanlaza.nexplayerunityplugin;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.lanlaza.nexplayerengine.NexLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class NexTextureProgram {
    public static final String LOG_TAG = "NexTextureProgram|Java";

    /**
     * Moves each corner by uMVPMatrix and its texture coordinate by uTexMatrix, then passes only
     * the xy of the coordinate on to the fragment stage.
     */
    private final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"+
                    "uniform mat4 uTexMatrix;\n"+
                    "attribute vec4 vPosition;\n"+
                    "attribute vec4 vTexCoord;\n"+
                    "varying vec2 texCoord;\n"+
                    "void main() {\n"+
                    "  texCoord = (uTexMatrix * vTexCoord).xy;\n"+
                    "  gl_Position = uMVPMatrix * vPosition;\n"+
                    "}";

    /**
     * Samples through samplerExternalOES, which needs the GL_OES_EGL_image_external extension; a
     * SurfaceTexture's image is bound as an external texture, not as a plain 2D one.
     */
    private final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"+
                    "precision mediump float;\n"+
                    "uniform samplerExternalOES sTexture;\n"+
                    "varying vec2 texCoord;\n"+
                    "void main() {\n"+
                    "  gl_FragColor = texture2D(sTexture,texCoord);\n"+
                    "}";

    /**
     * Clip-space corners ordered top-left, top-right, bottom-left, bottom-right, so that four
     * vertices drawn as a GL_TRIANGLE_STRIP form two triangles covering the whole viewport.
     */
    private static final float FULL_RECTANGLE_COORDS[] = {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
    };
    /**
     * Each of the four quadrant arrays keeps the same corner order over one quarter of clip space:
     * COORDS1 is the top-left quarter, COORDS2 the top-right, COORDS3 the bottom-left and COORDS4
     * the bottom-right.
     */
    private static final float FULL_RECTANGLE_COORDS1[] = {
            -1.0f, 1.0f,
            0.0f, 1.0f,
            -1.0f, 0.0f,
            0.0f, 0.0f,
    };
    private static final float FULL_RECTANGLE_COORDS2[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };
    private static final float FULL_RECTANGLE_COORDS3[] = {
            -1.0f, 0.0f,
            0.0f, 0.0f,
            -1.0f, -1.0f,
            0.0f, -1.0f,
    };
    private static final float FULL_RECTANGLE_COORDS4[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, -1.0f,
            1.0f, -1.0f,
    };
    /**
     * Paired vertex by vertex with the quad, so (0,0) goes with the top-left clip corner and v
     * grows downward; uTexMatrix is applied on top of these in the shader.
     */
    private static final float FULL_RECTANGLE_TEX_COORDS[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };
    private FloatBuffer mVertexArray;
    private FloatBuffer mTexCoordArray;
    public boolean useIdentityMatrix = false;

    /**
     * Names from glGenTextures, one per screen up to programIndex. Only the entry at programIndex
     * is bound as external, configured and wrapped by getSurfaceTexture.
     */
    private int[] mTextureData;
    /**
     * The 2D texture that initFrameBufferObject allocates storage for and attaches as colour
     * target. It starts equal to programIndex.
     */
    public int mTextureId;
    private int mTextureNewId;

    /**
     * Clearing mInitFrameBufferObject makes the next copyFrameToTexture rebuild the framebuffers
     * around the new texture. The index argument is only logged.
     */
    public void setTextureId(int index, int textureId)
    {
        NexLog.e(LOG_TAG, "setTextureId:"+ textureId + ", index:" + index);
        mInitFrameBufferObject = false;
        mTextureId = textureId;
    }

    public void setTextureNewId(int index, int textureId)
    {
        NexLog.e(LOG_TAG, "textureNewId:"+ textureId + ", index:" + index);
        mInitFrameBufferObject = false;
        mTextureNewId = textureId;
        // A zero id keeps the previous target: setTextureNewId(0, 0) still forces a rebuild, but
        // around the old mTextureId.
        if(textureId != 0)
            mTextureId = textureId;
    }

    /**
     * Framebuffer names, totalScreens of them, generated in initFrameBufferObject; only
     * fbo[programIndex] is attached and bound.
     */
    private int[] fbo = null;
    private int hProgram;
    /**
     * -1 means no vertex array object has been made yet; initVertexArray stores the generated name
     * here.
     */
    private int m_iVertexArrayObject = -1;
    private boolean mIsOpenGL3 = false;
    private boolean mInitFrameBufferObject = false;
    public int programIndex = 0;
    /**
     * Set to index + 1 so the arrays have a slot at programIndex. For example, index 2 generates
     * three texture and framebuffer names, of which only the third is used.
     */
    private int totalScreens = 1;

    public NexTextureProgram(int index) {
        programIndex = index;
        totalScreens = index + 1;
        NexLog.e(LOG_TAG, "NexTextureProgram index: " + programIndex + ", totalScreens: " + totalScreens);
        init();
    }

    private void init() {
        setupVertexBuffer();
        prepareTexture();
        setupTextureID();
    }

    private void setupVertexBuffer() {
        NexLog.e(LOG_TAG, "SetupVertexBuffer: " + programIndex);
        // 8 floats times 4 bytes gives 32 bytes, in a direct buffer in native order so GL can read
        // it. put advances the position and GL reads from the current position, so it is reset to
        // 0.
        mVertexArray = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        mVertexArray.put(FULL_RECTANGLE_COORDS);
        mVertexArray.position(0);

        mTexCoordArray = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoordArray.put(FULL_RECTANGLE_TEX_COORDS);
        mTexCoordArray.position(0);
    }

    private void prepareTexture() {
        NexLog.e(LOG_TAG, "prepareTexture: " + programIndex);

        mTextureData = new int[totalScreens];
        // Binding the new name to GL_TEXTURE_EXTERNAL_OES fixes it as an external texture, which
        // is the kind a SurfaceTexture must be built on.
        GLES20.glGenTextures(totalScreens, mTextureData, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureData[programIndex]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // Clears with whatever clear colour is current at this point; the opaque black set next
        // applies to later clears, such as the one in drawSquare.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    private void setupTextureID() {
        NexLog.e(LOG_TAG, "setup mTextureID: " + programIndex);
        mTextureId = programIndex;
        mTextureNewId = programIndex;
    }

    /**
     * Culling and blending are off, so the strip's winding does not matter and the quad overwrites
     * the target. The depth test uses LEQUAL with depth writes on.
     */
    private void setDefaultGraphicState()
    {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
    }

    /**
     * Rebuilds the render target: gives mTextureId storage at the viewport size, regenerates the
     * framebuffer names and attaches the texture to fbo[programIndex]. It leaves the default
     * framebuffer bound.
     */
    private void initFrameBufferObject(int index, int viewPortWidth, int viewPortHeight) {
        setDefaultGraphicState();

        if(fbo == null) {
            fbo = new int[totalScreens];
        } else {
            // A rebuild after setTextureId deletes the earlier names before generating new ones.
            GLES20.glDeleteFramebuffers(totalScreens, fbo, 0);
            fbo = new int[totalScreens];
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        checkGlError("renderFrame | initFrameBufferObject | glBindTexture | Index: " + index + ", TextureID: " + mTextureId);

        // Passing null data allocates storage without filling it. A zero width or height falls
        // back to 1280x720 storage.
        if(viewPortWidth != 0 && viewPortHeight != 0) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, viewPortWidth, viewPortHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            checkGlError("renderFrame | initFrameBufferObject | glTexImage2D");
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1280, 720, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            checkGlError("renderFrame | initFrameBufferObject | glTexImage2D");
        }

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glGenFramebuffers( totalScreens, fbo, 0 );
        checkGlError("renderFrame | initFrameBufferObject | glGenFramebuffers");
        // After this attachment, drawing into fbo[programIndex] writes into level 0 of mTextureId.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[programIndex]);
        checkGlError("renderFrame | initFrameBufferObject | glBindFramebuffer");
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTextureId, 0);

        checkGlError("renderFrame | initFrameBufferObject | glFramebufferTexture2D");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("renderFrame | initFrameBufferObject | glBindFramebuffer");

        // Stays true until setTextureId or setTextureNewId clears it, so later frames reuse the
        // framebuffers.
        mInitFrameBufferObject = true;
    }

    /**
     * Records the geometry setup once in a vertex array object so drawSquare only has to bind it.
     * Positions and texture coordinates go into two buffers of 32 bytes each
     * (FULL_RECTANGLE_COORDS.length 8 times 4), each read as 2 tightly packed floats per vertex.
     * The attribute locations are read from hProgram, so this must run after the program has
     * linked.
     */
    private void initVertexArray()
    {
        int ph = GLES20.glGetAttribLocation(hProgram, "vPosition");
        checkGlError("renderFrame | drawSquare | glGetAttribLocation | vPosition: " + programIndex);
        int tch = GLES20.glGetAttribLocation(hProgram, "vTexCoord");
        checkGlError("renderFrame | drawSquare | glGetAttribLocation | vTexCoord");

        IntBuffer intVertexArrayBuffer = IntBuffer.allocate(1);
        GLES30.glGenVertexArrays(1,intVertexArrayBuffer);
        m_iVertexArrayObject = intVertexArrayBuffer.get(0);
        GLES30.glBindVertexArray(m_iVertexArrayObject);

        IntBuffer intVertexBuffersBuffer = IntBuffer.allocate(2);
        GLES30.glGenBuffers(2, intVertexBuffersBuffer);
        int m_aiVertexBufferObjects[] = new int[2];
        m_aiVertexBufferObjects[0] = intVertexBuffersBuffer.get(0);
        m_aiVertexBufferObjects[1] = intVertexBuffersBuffer.get(1);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, m_aiVertexBufferObjects[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, FULL_RECTANGLE_COORDS.length * 4, mVertexArray, GLES30.GL_STATIC_DRAW);

        GLES30.glVertexAttribPointer(ph, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(ph);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, m_aiVertexBufferObjects[1]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, FULL_RECTANGLE_COORDS.length * 4, mTexCoordArray, GLES30.GL_STATIC_DRAW);

        GLES30.glVertexAttribPointer(tch, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(tch);
    }

    /**
     * Picks a texture unit from programIndex, clears the bound target and activates the program.
     * It feeds the quad either as client arrays (GLES 2) or through the vertex array object (GLES
     * 3), uploads both matrices and draws the four-vertex strip.
     */
    private void drawSquare(int index, float[] transMatrix, float[] texMatrix)
    {
        // programIndex 0 to 7 select GL_TEXTURE0 to GL_TEXTURE7; for example, 3 gives GL_TEXTURE3,
        // and any other value gives GL_TEXTURE8.
        if (programIndex == 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            checkGlError("renderFrame | drawSquare | glActiveTexture0");
        } else if (programIndex == 1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            checkGlError("renderFrame | drawSquare | glActiveTexture1");
        } else if (programIndex == 2) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            checkGlError("renderFrame | drawSquare | glActiveTexture2");
        } else if (programIndex == 3) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            checkGlError("renderFrame | drawSquare | glActiveTexture3");
        } else if (programIndex == 4) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            checkGlError("renderFrame | drawSquare | glActiveTexture4");
        } else if (programIndex == 5) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            checkGlError("renderFrame | drawSquare | glActiveTexture5");
        } else if (programIndex == 6) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            checkGlError("renderFrame | drawSquare | glActiveTexture6");
        } else if (programIndex == 7) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            checkGlError("renderFrame | drawSquare | glActiveTexture7");
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
            checkGlError("renderFrame | drawSquare | glActiveTexture8");
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(hProgram);

        // No buffer object stays bound, so the client-side arrays of the GLES 2 path are read
        // from memory rather than as offsets into a buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError("renderFrame | drawSquare | glBindBuffer|GL_ARRAY_BUFFER: " + programIndex);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, programIndex);
        checkGlError("renderFrame | drawSquare | glBindBuffer|GL_ELEMENT_ARRAY_BUFFER");

        int th = GLES20.glGetUniformLocation(hProgram, "sTexture" + programIndex);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 69);
        checkGlError("renderFrame | drawSquare | glBindTexture");

        GLES20.glUniform1i(th,0);
        checkGlError("renderFrame | drawSquare | glUniform1i");

        if(!mIsOpenGL3) {
            int ph = GLES20.glGetAttribLocation(hProgram, "vPosition");
            checkGlError("renderFrame | drawSquare | glGetAttribLocation | vPosition");
            int tch = GLES20.glGetAttribLocation(hProgram, "vTexCoord");
            checkGlError("renderFrame | drawSquare | glGetAttribLocation | vTexCoord");

            // A stride of 8 bytes is two 4-byte floats, the same tight packing as stride 0. These
            // arrays are read from memory because no array buffer is bound.
            GLES20.glVertexAttribPointer(ph, 2, GLES20.GL_FLOAT, false, 8, mVertexArray);
            checkGlError("renderFrame | drawSquare | glVertexAttribPointer|vertex");
            GLES20.glVertexAttribPointer(tch, 2, GLES20.GL_FLOAT, false, 8, mTexCoordArray);
            checkGlError("renderFrame | drawSquare | glVertexAttribPointer|tex");
            GLES20.glEnableVertexAttribArray(ph);
            checkGlError("renderFrame | drawSquare | glEnableVertexAttribArray|ph");
            GLES20.glEnableVertexAttribArray(tch);
            checkGlError("renderFrame | drawSquare | glEnableVertexAttribArray|tch");
        } else {
            // The bound vertex array object restores the attribute setup recorded in
            // initVertexArray, so no per-frame pointer calls are needed.
            GLES30.glBindVertexArray(m_iVertexArrayObject);
        }

        int muMVPMatrixLoc = GLES20.glGetUniformLocation(hProgram, "uMVPMatrix");
        checkGlError("renderFrame | drawSquare | glGetUniformLocation|mvpMatr");
        int muTexMatrixLoc = GLES20.glGetUniformLocation(hProgram, "uTexMatrix");
        checkGlError("renderFrame | drawSquare | glGetUniformLocation|txMatr");

        // transpose is false, so each array must hold at least 16 floats in column-major order,
        // starting at offset 0.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, transMatrix, 0);
        checkGlError("renderFrame | drawSquare | glUniformMatrix4fv|mvpMatr");
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        checkGlError("renderFrame | drawSquare | glUniformMatrix4fv|texMatrix");
        // Four vertices in a strip make two triangles, which cover the viewport with the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("renderFrame | drawSquare | glDrawArrays");

        // Unbinding the vertex array object keeps later attribute or buffer calls from changing
        // it.
        if(mIsOpenGL3)
            GLES30.glBindVertexArray(0);
    }

    /**
     * Checks to see if a GLES error has been raised.
     */
    private void checkGlError(String op)
    {
        // glGetError returns and clears one error flag per call. The result is only logged and
        // never stops execution.
        int error = GLES20.glGetError();
        if(error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            NexLog.e(LOG_TAG, msg);
        } else {
            NexLog.d(LOG_TAG, op);
        }
    }

    /**
     * Each call makes a new SurfaceTexture around the same external texture name, so frames from
     * any of them land in that one texture.
     */
    public SurfaceTexture getSurfaceTexture() {
        if (mTextureData.length > 0) {
            return new SurfaceTexture(mTextureData[programIndex]);
        }

        return null;
    }

    /**
     * Order on each call: build the framebuffers if flagged, build the program once, bind
     * fbo[programIndex], set the viewport and draw. It then unbinds the program, the external
     * texture and the framebuffer. It returns true on every path that returns and throws only when
     * the program cannot be built. The index argument goes only to log text.
     */
    public boolean copyFrameToTexture(int index, float[] transMatrix, float[] texMatrix, int viewPortWidth, int viewPortHeight) {
        if(!mInitFrameBufferObject) {
            initFrameBufferObject(index, viewPortWidth, viewPortHeight);
        }

        // When fbo has no slot at programIndex, the call returns true without drawing.
        if(fbo.length <= programIndex) {
            NexLog.e(LOG_TAG, "copyFrameToTexture no such index!");
            return true;
        }

        if (fbo != null) {
            // hProgram 0 means not yet built. The vertex array object is created only here, and
            // only if setOpenGL3(true) came before this first build.
            if(0 == hProgram) {
                hProgram = loadShader(VERTEX_SHADER,FRAGMENT_SHADER_EXT);
                if ( hProgram == 0 ) {
                    throw new RuntimeException("Unable to create program");
                }

                //VertexArrayObject
                NexLog.e(LOG_TAG, "copyFrameToTexture IsOpenGL3:" + mIsOpenGL3);
                if(m_iVertexArrayObject == -1 && mIsOpenGL3)
                    initVertexArray();
            }

            checkGlError("renderFrame | glBindFramebuffer|GL_FRAMEBUFFER: " + programIndex + "," + fbo[programIndex]);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[programIndex]);

            GLES20.glViewport(0,0,viewPortWidth,viewPortHeight);

            drawSquare(index, transMatrix, texMatrix);

            // Unbinding the program, the external texture and the framebuffer leaves the default
            // framebuffer bound for whatever draws next.
            GLES20.glUseProgram(0);
            checkGlError("renderFrame | glUseProgram(0)");

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            checkGlError("renderFrame | glBindTexture | GL_TEXTURE_EXTERNAL_OES");
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            checkGlError("renderFrame | glBindFramebuffer | GL_FRAMEBUFFER");
        }

        return true;
    }

    /**
     * Compiles both shaders and links them. A shader that fails to compile is deleted and replaced
     * by 0, so the program cannot link, and a failed link deletes the program and returns 0.
     * copyFrameToTexture turns that 0 into a RuntimeException.
     */
    private int loadShader(String vss, String fss) {
        int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        checkGlError("renderFrame | glCreateShader type=" + GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vshader, vss);
        GLES20.glCompileShader(vshader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            NexLog.e(LOG_TAG, "renderFrame | Could not compile vshader");
            NexLog.e(LOG_TAG, " "+GLES20.glGetShaderInfoLog(vshader));
            GLES20.glDeleteShader(vshader);
            vshader = 0;
        }

        int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        checkGlError("renderFrame | glCreateShader type=" + GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fshader, fss);
        GLES20.glCompileShader(fshader);
        // The one-element compiled array is reused for the fragment shader's status.
        GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            NexLog.e(LOG_TAG, "renderFrame | Could not compile fshader");
            NexLog.d(LOG_TAG, " "+GLES20.glGetShaderInfoLog(fshader));
            GLES20.glDeleteShader(fshader);
            fshader = 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("renderFrame | glCreateProgram");
        if (program == 0) {
            NexLog.e(LOG_TAG, "renderFrame | Could not create program");
        }

        GLES20.glAttachShader(program, vshader);
        checkGlError("renderFrame | glAttachVShader");
        GLES20.glAttachShader(program, fshader);
        checkGlError("renderFrame | glAttachFShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            NexLog.e(LOG_TAG, "renderFrame | Could not link program: ");
            NexLog.e(LOG_TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * Deletes the framebuffers and the generated textures, and drops the texture-name array. The
     * fbo field itself is kept.
     */
    public void destroyFBO()
    {
        if(fbo != null) {
            GLES20.glDeleteFramebuffers(totalScreens, fbo, 0);
        }

        if(mTextureData != null) {
           GLES20.glDeleteTextures(totalScreens, mTextureData, 0);
           mTextureData = null;
        }
    }

    /**
     * Read on every draw, and when the program is first built, to decide whether to create a
     * vertex array object. It should therefore be set before the first copyFrameToTexture.
     */
    public void setOpenGL3(boolean isOpenGL3) {
        mIsOpenGL3 = isOpenGL3;
    }
}
