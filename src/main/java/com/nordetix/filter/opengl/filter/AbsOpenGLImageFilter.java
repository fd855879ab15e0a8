/*
 * Base for single-program image filters. The given shaders are compiled in init, which caches
 * attribute and uniform locations and then lets the subclass look up its own through onInited.
 * onDraw draws a four-vertex triangle strip of a texture, with a model matrix built from translate
 * and rotate values or from a custom matrix. Uniform changes may be queued from any thread; they
 * run at the next draw, after the program is in use. Optional texture mappings repeat the draw
 * with other quads, and an optional white border is drawn last by a BoarderFilter.
 */
package com.nordetix.filter.opengl.filter;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.nordetix.filter.opengl.bean.TextureMapping;
import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@SuppressLint("WrongCall")
public abstract class AbsOpenGLImageFilter implements RenderFilterInf {

    public final static String TAG = "OPGL2.0_TAG";


    /**
     * Positions go through uMVPMatrix; texture coordinates go through uSTMatrix, which onDraw
     * always sets to identity.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMVPMatrix* position;\n" +
            "    textureCoordinate =(uSTMatrix*inputTextureCoordinate).xy;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * The border shaders draw solid white and sample no texture.
     */
    public static final String BOARDER_VERTEX_SHADER = "attribute vec4 position;\n" +
            " \n" +
            "uniform mat4 uMVPMatrix;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMVPMatrix* position;\n" +
            "}";


    public static final String BOARDER_FRAGMENT_SHADER = "void main()\n" +
            "{\n" +
            "     gl_FragColor = vec4(1.0,1.0,1.0,1.0);\n" +
            "}";

    /**
     * Only stored and returned here; onDraw draws whatever texture id it is passed.
     */
    private int mSourceTexture = OpenGLUtils.NO_TEXTURE;


    private int mProgram;
    private int mInputTextureCoordinateLoation;
    private int mPositionLocation;
    private int mInputTextureLocation;
    private int mPositionMatrixLocation;
    private int mTextureMatrixLocation;

    private float[] mMatrixFrame = new float[16];
    private float[] mMatrixTexture = new float[16];

    /**
     * When non-null, a copy of this replaces the translate and rotate path entirely.
     */
    private float[] mCustomMatrix;

    private boolean isInied = false;
    private String mVertexShader;
    private String mFragmentShader;
    /**
     * Each queue is guarded by locking on itself. Producers may be on any thread; the queues are
     * drained on the GL thread inside onDraw.
     */
    private Queue<Runnable> mTaskRunOnDraw = new LinkedList<Runnable>();
    private Queue<Runnable> mTaskRunAfterDraw = new LinkedList<Runnable>();

    private float mRotation;
    private float mRotationAxisX;
    private float mRotationAxisY;
    private float mRotationAxisZ;
    private float mTranslateX;
    private float mTranslateY;
    private float mTranslateZ;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureCoordinateBuffer;

    /**
     * A private copy, so nothing here writes into the shared TextureRotationUtil array.
     */
    private final float[] TEXTURE_COORDINATE = Arrays.copyOf(TextureRotationUtil.TEXTURE_NO_ROTATION, TextureRotationUtil.TEXTURE_NO_ROTATION.length);
    /**
     * Full-view quad ordered bottom-left, bottom-right, top-left, top-right for a triangle strip.
     */
    private final float[] VERTEXT = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private List<TextureMapping> mTextureMappings = new ArrayList<>();
    private BoarderFilter mBoarderRender = new BoarderFilter();

    private FloatBuffer mBoarderBuffer;
    private boolean mIsBoarderEnable;

    public AbsOpenGLImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        initBuffers(VERTEXT, TEXTURE_COORDINATE);
    }

    /**
     * Allocates fresh direct, native-order buffers on each call at 4 bytes per float; 8 floats
     * take 32 bytes. onDraw rewinds them to 0 before binding.
     */
    private void initBuffers(float[] vertext, float[] texture) {
        if (mVertexBuffer != null) {
            mVertexBuffer.clear();
        }
        mVertexBuffer = ByteBuffer.allocateDirect(vertext.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(vertext).position();

        if (mTextureCoordinateBuffer != null) {
            mTextureCoordinateBuffer.clear();
        }
        mTextureCoordinateBuffer = ByteBuffer.allocateDirect(texture.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTextureCoordinateBuffer.put(texture).position();

    }

    public float getRotation() {
        return mRotation;
    }


    /**
     * Needs a current GL context. onInited runs after the locations are cached, so subclasses can
     * use getProgram for their own uniforms. The border program is built last.
     */
    @Override
    public void init() {
        mProgram = OpenGLUtils.buildProgram(mVertexShader, mFragmentShader);
        mInputTextureCoordinateLoation = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mInputTextureLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        mPositionMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mTextureMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
        onInited();
        isInied = true;
        initBoarderProgram();
    }

    private void initBoarderProgram() {
        mBoarderRender.init();
    }

    @Override
    public int getSourceTexture() {
        return mSourceTexture;
    }

    @Override
    public void setSourceTexture(int sourceTexture) {
        this.mSourceTexture = sourceTexture;
    }

    /**
     * called right before the draw call
     */
    public abstract void onPreDrawArray();

    @Override
    public abstract void onInited(); //初始化用户属性

    /**
     * glUseProgram comes first because the queued tasks call glUniform, which acts on the program
     * in use. Both attributes are 2 floats per vertex, tightly packed, and the texture is bound to
     * unit 0.
     */
    @Override
    public void onDraw(int textureLocation, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mProgram);

        runTasksOnDraw();

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mInputTextureCoordinateLoation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mInputTextureCoordinateLoation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureLocation);
        GLES20.glUniform1i(mInputTextureLocation, 0);

        // The frame matrix is reset to identity each draw because buildTranslateMatrix multiplies
        // into it; without this, transforms would pile up frame after frame.
        Matrix.setIdentityM(mMatrixFrame, 0);
        buildTranslateMatrix();
        GLES20.glUniformMatrix4fv(mPositionMatrixLocation, 1, false, mMatrixFrame, 0);
        Matrix.setIdentityM(mMatrixTexture, 0);
        GLES20.glUniformMatrix4fv(mTextureMatrixLocation, 1, false, mMatrixTexture, 0);
        // The subclass hook runs after all standard state is set and just before the draw call.
        onPreDrawArray();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mInputTextureCoordinateLoation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Locks in Java are reentrant, so a task that queues another after-draw task has it run in
        // this same drain.
        synchronized (mTaskRunAfterDraw) {
            while (!mTaskRunAfterDraw.isEmpty()) {
                mTaskRunAfterDraw.poll().run();
            }
        }
        // The border is drawn after the image so it lies on top; it needs both enabling and a
        // prior setBoarder.
        if (mIsBoarderEnable && mBoarderRender != null && mBoarderBuffer != null) {
            //draw boarder here.
            mBoarderRender.onDraw(textureLocation, mBoarderBuffer, textureBuffer);
        }
    }

    protected void runTasksOnDraw() {
        synchronized (mTaskRunOnDraw) {
            while (!mTaskRunOnDraw.isEmpty()) {
                mTaskRunOnDraw.poll().run();
            }
        }
    }

    public int getProgram() {
        return mProgram;
    }

    /**
     * Sets the float uniform of that name in this program, which must be in use.
     */
    protected void setUniform(String name, float value) {
        // The location is looked up by name on every call; a name the program lacks gives -1,
        // which GL ignores.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, name), value);
    }

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
        mBoarderRender.destroy();
        Log.e("destroy", "abs filter destroied");
    }

    public void addTaskRunOnDraw(Runnable runnable) {
        synchronized (mTaskRunOnDraw) {
            mTaskRunOnDraw.add(runnable);
        }
    }

    public void addTaskRunAfterDraw(Runnable runnable) {
        synchronized (mTaskRunAfterDraw) {
            mTaskRunAfterDraw.add(runnable);
        }
    }

    @Override
    public boolean isInited() {
        return isInied;
    }

    @Override
    public void setSpecIntensity(float intensity) {

    }

    /**
     * The value takes effect at the start of the next onDraw, not now.
     */
    public void setFloat(final int location, final float floatValue) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The array is wrapped when the task runs, so edits made to it before the next draw are what
     * gets uploaded.
     */
    protected void setFloatVec2(final int location, final float[] arrayDouble) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayDouble));
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayDouble) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayDouble));
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayDouble) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayDouble));
            }
        });
    }

    /**
     * Uploads arrayValue.length floats as a float array uniform.
     */
    protected void setFloatArray(final int location, final float[] arrayValue) {
        addTaskRunOnDraw(new Runnable() {

            @Override
            public void run() {
                GLES20.glUniform1fv(location, arrayValue.length, FloatBuffer
                        .wrap(arrayValue));
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        addTaskRunOnDraw(new Runnable() {

            @Override
            public void run() {
                float[] vec2 = new float[2];
                vec2[0] = point.x;
                vec2[1] = point.y;
                GLES20.glUniform2fv(location, 1, vec2, 0);
            }
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        addTaskRunOnDraw(new Runnable() {

            @Override
            public void run() {
                GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
            }
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }


    public void setRoatation(float rotation) {
        this.mRotation = rotation;
    }


    @Override
    public void onViewChange(int width, int height) {

    }


    public void setLomo(boolean isOpen) {
    }


    @Override
    public void onTextureSizeChange(int width, int height) {

    }


    /**
     * Linear map from a percentage: 25 with start 0 and end 2 gives 2 * 25 / 100 + 0 = 0.5.
     */
    protected float range(final int percentage, final float start, final float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * With two mappings the full draw runs twice. Queued tasks run only on the first pass, since
     * that pass empties the queue; the border is drawn on every pass.
     */
    @Override
    public void onDraw(int texture) {
        if (!mTextureMappings.isEmpty()) {
            for (TextureMapping mapping : mTextureMappings) {
                // This overwrites the default buffers until clearTextureMappings restores them.
                initBuffers(mapping.getVertex(), mapping.getTextureCoordinate());
                onDraw(texture, mVertexBuffer, mTextureCoordinateBuffer);
            }
        } else {
            onDraw(texture, mVertexBuffer, mTextureCoordinateBuffer);
        }

    }

    @Override
    public void addVertextAndTextureCoordinate(TextureMapping mapping) {
        mTextureMappings.add(mapping);
    }

    @Override
    public void setDeviceOrientation(int degree) {
    }

    private void swapArrayIndexValue(float[] array, int index1, int index2) {
        float temp = array[index1];
        array[index1] = array[index2];
        array[index2] = temp;
    }

    @Override
    public void setMirrorVertical(boolean isVertical) {
    }

    @Override
    public void addVertextAndTextureCoordinate(Collection<TextureMapping> mappings) {
        mTextureMappings.addAll(mappings);
    }

    /**
     * 设置移动
     */
    public void setTranslate(float tx, float ty, float tz) {
        mTranslateX = tx;
        mTranslateY = ty;
        mTranslateZ = tz;
    }

    //移动加上旋转
    public void buildTranslateMatrix() {
        if (mCustomMatrix != null) {
            mMatrixFrame = mCustomMatrix.clone();
        } else {
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);


            Matrix.translateM(modelMatrix, 0, mTranslateX, mTranslateY, mTranslateZ);

            float[] rotateMatrix = new float[16];
            Matrix.setRotateM(rotateMatrix, 0, mRotation, 0, 0, -1f);
            float[] swapMatrixXY = modelMatrix.clone();
            Matrix.multiplyMM(modelMatrix, 0, swapMatrixXY, 0, rotateMatrix, 0);
            swapMatrixXY = mMatrixFrame.clone();
            Matrix.multiplyMM(mMatrixFrame, 0, swapMatrixXY, 0, modelMatrix, 0);
        }
    }

    /**
     * Passing null returns to the translate and rotate path. The array is cloned on every draw, so
     * later edits to it show up.
     */
    public void setTransformMatrix(float[] matrix) {
        mCustomMatrix = matrix;
    }

    protected int getPositionHandle() {
        return mPositionLocation;
    }

    /**
     * Floats are read as x, y pairs, so 10 floats make 5 vertices; with an odd length the last
     * float is dropped from the count.
     */
    @Override
    public void setBoarder(float[] boarder) {
        mBoarderRender.setVertexCount(boarder.length / 2);
        mBoarderBuffer = ByteBuffer.allocateDirect(boarder.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mBoarderBuffer.put(boarder).position();
    }

    @Override
    public void setBoarderEnable(boolean isEnable) {
        this.mIsBoarderEnable = isEnable;
    }

    /**
     * Drops every mapping and rebuilds the default full-view buffers.
     */
    protected void clearTextureMappings() {
        mTextureMappings.clear();
        initBuffers(VERTEXT, TEXTURE_COORDINATE);
    }

}
