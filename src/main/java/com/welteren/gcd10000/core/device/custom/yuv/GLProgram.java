/*
 * buildProgram must run first on a thread with a current GL context. It compiles both shaders,
 * looks up the attribute and uniform handles and creates three textures; createBuffers then gives
 * the quad's positions. drawFrame uploads either the bitmap into texture 0 or the Y, U and V
 * planes into textures 0–2, sets the mode, rate and translate uniforms and draws the quad as a
 * four-vertex strip. clearAll frees the textures and program, after which buildProgram can run
 * again.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2.0 program that draws one video frame on a full-screen quad: either three I420 planes
 * (converted to RGB in the shader) or a bitmap, scaled by rate and moved by translate.
 */
public class GLProgram {

    private static final String TAG = "GLProgram";

    /**
     * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right.
     */
    public static float[] squareVertices = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Paired with squareVertices: t is 1 at the bottom and 0 at the top, so the first row of
     * uploaded data shows at the top of the screen.
     */
    private static final float[] coordVertices = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    /**
     * Scales the quad by u_rate about the centre, then shifts it by u_translate, both in clip
     * units. Rate 2 with translate (0.5, 0) draws it twice the screen's size, moved right by a
     * quarter of the screen width.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n"
                    + "attribute vec2 a_texCoord;\n"
                    + "uniform float u_rate;\n"
                    + "uniform vec2 u_translate;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "  gl_Position = vec4(vPosition.xy * u_rate + u_translate, 0.0, 1.0);\n"
                    + "  tc = a_texCoord;\n"
                    + "}\n";

    /**
     * Mode 1 shows texture 0 as it is. Any other mode turns Y, U and V into RGB, with U and V
     * centred on 0.5, so y = u = v = 0.5 gives grey (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D tex_y;\n"
                    + "uniform sampler2D tex_u;\n"
                    + "uniform sampler2D tex_v;\n"
                    + "uniform int u_mode;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "  if (u_mode == 1) {\n"
                    + "    gl_FragColor = texture2D(tex_y, tc);\n"
                    + "  } else {\n"
                    + "    float y = texture2D(tex_y, tc).r;\n"
                    + "    float u = texture2D(tex_u, tc).r - 0.5;\n"
                    + "    float v = texture2D(tex_v, tc).r - 0.5;\n"
                    + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                    + "  }\n"
                    + "}\n";

    /**
     * Used only in the build log line.
     */
    private final int mWinPosition;
    private int program = 0;
    private boolean isProgramBuilt = false;
    private int positionHandle, coordHandle, rateHandle, translateHandle, modeHandle;
    private int yHandle, uHandle, vHandle;
    private int[] textures = new int[3];
    /**
     * Starts in YUV mode until updateGenTexture changes it.
     */
    private int mode = 2;
    private float rate = 1.0f, transX = 0.0f, transY = 0.0f;
    private FloatBuffer vertexBuffer, coordBuffer;

    /** @param position 画面位置 (0 = 全屏) */
    public GLProgram(int position) {
        mWinPosition = position;
    }

    public boolean isProgramBuilt() {
        return isProgramBuilt;
    }

    public void buildProgram() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        rateHandle = GLES20.glGetUniformLocation(program, "u_rate");
        translateHandle = GLES20.glGetUniformLocation(program, "u_translate");
        modeHandle = GLES20.glGetUniformLocation(program, "u_mode");
        yHandle = GLES20.glGetUniformLocation(program, "tex_y");
        uHandle = GLES20.glGetUniformLocation(program, "tex_u");
        vHandle = GLES20.glGetUniformLocation(program, "tex_v");
        GLES20.glGenTextures(3, textures, 0);
        // program is 0 when a shader failed to compile or the link failed, and drawFrame then does
        // nothing.
        isProgramBuilt = program != 0;
        Log.i(TAG, "buildProgram position=" + mWinPosition + ",program=" + program);
    }

    public void createBuffers(float[] vertices) {
        vertexBuffer = floatBuffer(vertices);
        coordBuffer = floatBuffer(coordVertices);
    }

    /** 1 = bitmap, 2 = YUV */
    public void updateGenTexture(int mode) {
        this.mode = mode;
    }

    public void setRate(float rate) {
        // A zero or negative rate becomes 1, so the quad cannot collapse or be mirrored.
        this.rate = rate <= 0 ? 1.0f : rate;
    }

    public void setTranslate(float transX, float transY) {
        this.transX = transX;
        this.transY = transY;
    }

    public void drawFrame(Bitmap bitmap, Buffer[] yuv, int width, int height) {
        if (!isProgramBuilt) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // A bitmap is used only in mode 1. Otherwise the three planes are loaded when present, and
        // with neither the call returns.
        if (mode == 1 && bitmap != null) {
            bindTexture(GLES20.GL_TEXTURE0, textures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else if (yuv != null && width > 0 && height > 0) {
            loadPlane(GLES20.GL_TEXTURE0, textures[0], yuv[0], width, height);
            // I420 chroma planes are half the width and height, by integer division: 640×480 gives
            // 320×240.
            loadPlane(GLES20.GL_TEXTURE1, textures[1], yuv[1], width / 2, height / 2);
            loadPlane(GLES20.GL_TEXTURE2, textures[2], yuv[2], width / 2, height / 2);
        } else {
            // This return comes after glClear, so a call with no usable data leaves the surface
            // cleared.
            return;
        }
        // The samplers read texture units 0, 1 and 2, the same units loadPlane binds the planes
        // to.
        GLES20.glUniform1i(yHandle, 0);
        GLES20.glUniform1i(uHandle, 1);
        GLES20.glUniform1i(vHandle, 2);
        GLES20.glUniform1i(modeHandle, mode == 1 ? 1 : 2);
        GLES20.glUniform1f(rateHandle, rate);
        GLES20.glUniform2f(translateHandle, transX, transY);
        // Stride is 8 bytes, two floats per vertex.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(coordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
    }

    public void clearAll() {
        if (isProgramBuilt) {
            GLES20.glDeleteTextures(3, textures, 0);
            GLES20.glDeleteProgram(program);
        }
        program = 0;
        isProgramBuilt = false;
    }

    private void bindTexture(int unit, int texture) {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private void loadPlane(int unit, int texture, Buffer plane, int width, int height) {
        bindTexture(unit, texture);
        // Alignment 1 because plane rows need not fill whole 4-byte units; a width of 90 gives
        // chroma rows of 45 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, in native order, in a direct buffer that GL can read.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values);
        // Back to position 0 so GL reads from the first value.
        fb.position(0);
        return fb;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            // 0 tells createProgram the compile failed.
            return 0;
        }
        return shader;
    }

    private static int createProgram(String vertex, String fragment) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        // With either shader missing, no program is created and 0 is returned.
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
