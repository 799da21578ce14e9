/*
 * Turns microphone sound into colour commands for a plug device while a toggle image is on.
 * Clicking the image starts a recording thread that reads 8 kHz mono PCM, runs each block through
 * the in-place fft, stores a loudness level in sound and queues the spectrum as an int frame in
 * outBuf. A second thread started from it drains that queue, picks a colour from the loudness and
 * the balance of the frame's first and second halves, and sendMsg passes it as an HSV-based
 * payload to TcpManager for the plug set by setPlugBean. The volatile isRecording flag ties the
 * threads and fft together: clearing it through stopRecording or detaching from the window ends
 * their loops.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.Complex;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.RGB;
import com.telmemex.isuper.quickcontrol.util.ColorUtil;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;

public class MusicPlayerView extends RelativeLayout {
    /**
     * Float approximation of pi used for the twiddle angle in fft; DEGREES_TO_RADIANS uses Math.PI
     * instead.
     */
    public static final float pi = 3.1415926f;
    private static String TAG = "MusicPlayerView";
    private Context mContext;
    AudioRecord audioRecord;

    private int bgStrokeWidth = 4;
    private int bgColor = Color.argb(255, 15, 99, 110);
    /**
     * Start angle in degrees of the 30° yellow arc; init(Canvas) adds one per call, so the arc
     * turns a degree per redraw.
     */
    private int angleOfMoveCircle = 140;
    private Paint mPaintBg = null;
    private Paint mPaintCircle = null;
    private RectF rectBg = null;
    /**
     * Side in pixels of the square the ring is drawn in, centred on mWidth by mHeight.
     */
    private int diameter = 450;

    private Bitmap big_on = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Stored and returned by its accessors; nothing else here reads it.
     */
    private int mixType = 0;

    /**
     * Toggle image whose selected state and rotate animation show whether recording is on.
     */
    private ImageView music_on;
    public MusicPlayerView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * The width and height arguments are not stored, so this builds the same view as the
     * one-argument constructor.
     */
    public MusicPlayerView(Context context,int width,int height) {
        super(context);
        mContext = context;
        init();
    }

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public int getMixType() {
        return mixType;
    }

    public void setMixType(int mixType) {
        this.mixType = mixType;
    }

    /**
     * Must run before any click or stopRecording, since both use music_on; each constructor calls
     * it. Inflating with this as root attaches the views of R.layout.music to this layout.
     */
    public void init() {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
       View view = mInflater.inflate(R.layout.music, this);
        music_on = (ImageView) view.findViewById(R.id.music_on);
        final Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
        // A linear interpolator keeps the rotation at a constant speed with no easing at each
        // turn.
        operatingAnim.setInterpolator(new LinearInterpolator());
        music_on.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is marked for the state the click is about to enter, read before the
                // flag changes.
                music_on.setSelected(!isRecording);
                if (isRecording){
                    iLog.d(TAG, "Stop recording music");
                    stopRecording();
                }else {
                    iLog.d(TAG, "Begin recording music");
                    startRecording();
                    // The animation starts on each start click and is cleared again in
                    // stopRecording.
                    music_on.startAnimation(operatingAnim);
                }
            }
        });
    }

    /**
     * Example: 90 gives about 1.5708.
     */
    public float DEGREES_TO_RADIANS(int angle){
        return (float) ((angle)/180.0*Math.PI);
    }
    /**
     * Each side is scaled on its own to size, so aspect ratio is not kept: a 200 by 100 bitmap at
     * size 100 is scaled by 0.5 and 1.0 to 100 by 100.
     */
    public Bitmap resizeBitmap(Bitmap bitmap ,int size){

        float scaleWidth = ((float) size) / bitmap.getWidth();
        float scaleHeight = ((float) size) / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                false);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Draws a white ring, the big_on bitmap and a 30° yellow arc into a diameter-sized square
     * centred in the view, moving the arc one degree per call. Paints and rectBg are rebuilt each
     * time, and the closing invalidate() asks for another draw.
     */
    private void init(Canvas canvas) {
        // With mWidth 1080 and diameter 450 the square's left edge sits at 315; the vertical
        // offset centres it the same way on mHeight.
        canvas.translate((mWidth - diameter) / 2,mHeight / 2 - diameter/2);
        int cx = diameter/2;
        int cy = diameter/2;
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(bgColor);
        Paint mPaintText  = new Paint();
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setStrokeWidth(bgStrokeWidth);
        mPaintBg.setColor(Color.WHITE);
        rectBg = new RectF(0,0,diameter,diameter);
        canvas.drawArc(rectBg, 0, 360, false, mPaintBg);
        // The bitmap's top-left corner is diameter/3 up and left of the centre, 150 px with the
        // default 450.
        canvas.drawBitmap(big_on, cx - diameter/3, cy - diameter/3,mPaintText);

        Paint mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.STROKE);
        mPaintFill.setStrokeWidth(bgStrokeWidth);
        mPaintFill.setColor(Color.YELLOW);

        angleOfMoveCircle++;

        canvas.drawArc(rectBg, angleOfMoveCircle, 30, false, mPaintFill);

        invalidate();
    }

    /**
     * Loudness of the latest block, written by the recording thread and read by writeMessage:
     * below 10 sends nothing, above 100 forces a random colour.
     */
    private int sound = 0;
    /**
     * FFT size of the latest block, taken from up2int of the samples read.
     */
    private int length = 256;
    /**
     * volatile because the UI, recording and send threads and fft all read it, and the UI and
     * recording threads write it.
     */
    volatile boolean isRecording = false;
    /**
     * Read buffer, sized in startRecording to the value getMinBufferSize returned.
     */
    short[] buffer;
    /**
     * Queue of spectrum frames from the recording thread to the send thread; both sides lock on
     * this list itself.
     */
    private ArrayList<int[]> outBuf = new ArrayList<int[]>();

    /**
     * synchronized with stopRecording so their flag updates don't interleave. isInit stops a
     * second AudioRecord from being built in the gap before the new thread sets isRecording.
     */
    public  synchronized void startRecording() {
        if(!isInit&&!isRecording) {
            isInit = true;
            // Random start so the colour cycle does not always begin at the same entry; the result
            // stays below the last index.
            index = (int) (Math.random() * (MAX-1));
            int frequency = 8000;
            int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

            // ERROR_BAD_VALUE means the format is refused; isInit is then reset so a later click
            // can try again.
            int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            if(bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                // The recorder's own buffer is ten times the minimum, so samples can pile up while
                // the loop is busy with the FFT; each read asks for at most buffer.length samples.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize * 10);
                buffer = new short[bufferSize];
                startRecordThread();

            }else{
                isInit = false;
            }
        }
    }
    /**
     * Handler on the main looper, so the recording thread can post view calls to the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the recorder on a new thread: start, read-and-transform loop, then stop and release in
     * finally. startSendThread is called only after isRecording is true, since that thread checks
     * the flag first and leaves its loop once it is false.
     */
    private void startRecordThread() {

        new Thread() {
            @Override
            public void run() {
                // A recorder that failed to initialize cannot record; the else branch releases it
                // and clears both flags so the button can start again.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    if(!isRecording) {
                        audioRecord.startRecording();
                        isRecording = true;
                        startSendThread();
                        // invalidate has to run on the UI thread, so it is posted there.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                        try {
                            while(isRecording) {
                                // Blocks until up to buffer.length samples arrive; v is the count
                                // read or a negative error code.
                                int v = audioRecord.read(buffer, 0, buffer.length);
                                // A read of nothing or an error code (e.g. the microphone taken by
                                // another app) ends the recording.
                                if (v <= 0) {
                                    break;
                                }
                                // FFT size: largest power of two that fits the samples read
                                length = up2int(v);
                                // Only the first length samples enter the transform: with v = 640,
                                // up2int gives 512 and the last 128 samples stay out of the
                                // spectrum.
                                short[] tmpBuf = new short[length];
                                System.arraycopy(buffer, 0, tmpBuf, 0, length);
                                Complex[] complexs = new Complex[length];
                                int[] outInt = new int[length];
                                for(int i = 0; i < length; i++){
                                    complexs[i] = new Complex(tmpBuf[i]);
                                }
                                // Transforms complexs in place; a stop during the call cuts its
                                // passes short.
                                fft(complexs,length);
                                long sum = 0;
                                // Energy of the block as a long sum of squares; one square of a
                                // 16-bit sample fits an int, at most 1,073,741,824.
                                for(int i=0;i<buffer.length;i++){
                                    sum += buffer[i]*buffer[i];
                                }
                                // Mean square over v, divided by 10000 and halved: a full block of
                                // 1024 samples at amplitude 1000 sums to 1,024,000,000, mean
                                // 1,000,000, giving 100 and then 50, inside writeMessage's
                                // table-stepping range.
                                sound = Math.abs((int)((float)sum/v)/10000)>>1 ;
                                for(int i = 0; i < length; i++){
                                    // getIntValue turns each bin into the int frame that
                                    // writeMessage sums.
                                    outInt[i] = complexs[i].getIntValue();
                                }

                                synchronized(outBuf){
                                    outBuf.add(outInt);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            // Runs after a break, a stop or an exception; the recorder is released
                            // and nulled so the next start builds a fresh one, and both flags are
                            // cleared so startRecording accepts it.
                            if (audioRecord != null) {
                                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                    audioRecord.stop();
                                    audioRecord.release();
                                    audioRecord = null;
                                }
                            }
                            isRecording = false;
                            isInit = false;
                            iLog.d(TAG,"STATE_INITIALIZED closed");
                        }
                    }
                } else {
                    audioRecord.release();
                    isRecording = false;
                    isInit = false;
                    iLog.d(TAG,"STATE_INITIALIZED failed");
                }
            }
        }.start();
    }
    /**
     * Starts the consumer thread that turns queued frames into colour commands; it does nothing
     * unless isRecording is already true. Its r, g, b keep the last random colour, and oldTime and
     * newTime throttle the table steps.
     */
    private void startSendThread(){
        if(isRecording){
            new Thread(){
                private int old = 0;
                // Components range from 0 to 254, since Math.random() stays below 1.
                private int r = (int)(Math.random() * 255);
                private int g = (int)(Math.random() * 255);
                private int b = (int)(Math.random() * 255);
                int count = 0;

                private long oldTime = 0;
                private long newTime = 0;
                @Override
                public void run() {
                    // Both times start at now, so the first table step waits at least 100 ms.
                    oldTime = newTime = System.currentTimeMillis();
                    while(isRecording){
                        ArrayList<int[]> buf = new ArrayList<int[]>();
                        synchronized(outBuf){
                            // An empty queue leaves the lock and goes straight back to the loop
                            // check, so the thread keeps polling until a frame arrives or
                            // recording stops.
                            if(outBuf.size() == 0){
                                continue;
                            }
                            // Copying and clearing under the lock takes every queued frame at
                            // once; sending then happens outside the lock, so the recording thread
                            // is not held up by network calls.
                            buf = (ArrayList<int[]>) outBuf.clone();
                            outBuf.clear();
                        }
                        for(int i = 0; i < buf.size(); i++){
                            int[] tmpBuf = buf.get(i);
                            // Frames left in the copy are dropped once recording stops.
                            if(!isRecording){
                                break;
                            }
                            writeMessage(tmpBuf);

                        }
                    }
                }

                // Reduces one spectrum frame to a colour decision: a random colour on loud or
                // front-heavy sound, nothing when quiet, otherwise the next colorList entry at
                // most every 100 ms.
                public void writeMessage(int[] tmp) {
                    try {
                        int count1 = 0;
                        for(int i = 0; i < tmp.length; i++){
                            count = tmp[i];
                            if(tmp[i] != 0)
                                count1++;
                        }

                        int k1 =0;
                        int k2 =0;
                        int k3 =0;
                        int k4 =0;
                        int k5 =0;
                        int k6 =0;
                        int k7 =0;
                        int k8 =0;

                        // With a 512-entry frame, i runs from 0 to 63 and k1 to k8 are the sums of
                        // the eight consecutive 64-bin blocks; an index past the frame's end
                        // throws and is caught below.
                        for(int i = 0; i < tmp.length/8; i++){
                            k1+=tmp[i];
                            k2+=tmp[i+64];
                            k3+=tmp[i+128];
                            k4+=tmp[i+192];
                            k5+=tmp[i+256];
                            k6+=tmp[i+320];
                            k7+=tmp[i+384];
                            k8+=tmp[i+448];
                        }
                        // frontview and backview sum the first and last four blocks, scaled down
                        // by 256.
                        int frontview = (k1+k2+k3+k4)/256;
                        int backview = (k5+k6+k7+k8)/256;
                        RGB rgb = new RGB();
                        // backview is kept at least 1 so the ratio below cannot divide by zero; a
                        // zero frontview is set to backview, giving a ratio of 1.
                        if(backview == 0){
                            backview = 1;
                        }
                        if(frontview == 0){
                            frontview = backview;
                        }

                        // Loud or front-heavy spectrum: jump to a random color
                        if(sound > 100 || (frontview / backview > 4 && frontview - backview > 50)){
                            r = (int)(Math.random() * 255);
                            g = (int)(Math.random() * 255);
                            b = (int)(Math.random() * 255);
                            // %02X writes each component as two uppercase hex digits, six in all.
                            rgb.setRgb(String.format("%02X%02X%02X", r, g, b));
                            sendMsg(rgb.getRgb());

                            return;
                        }else if(sound < 10){
                            // Below 10 the block counts as silence and no command is sent.
                            return;
                        }
                        // Otherwise step through the color table at most every 100 ms
                        newTime = System.currentTimeMillis();
                        if (newTime - oldTime < 100){
                            return;
                        }
                        // oldTime moves only when a step is sent, so frames inside the 100 ms
                        // window are skipped, not delayed.
                        oldTime = newTime;
                        index++;
                        // Wraps to 0 after the last entry.
                        index = index >= MAX ? 0 : index;
                        // Table entries have eight hex characters; only the first six are sent.
                        rgb.setRgb(colorList[index].substring(0, 6));
                        sendMsg(rgb.getRgb());
                    } catch (Exception e) {
                        // Any exception ends only this frame; the loop goes on with the next.
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the screen ends the recording and its colour frames.
        stopRecording();
    }

    /**
     * Only the flag is cleared here. The recording thread sees it at its next loop check and stops
     * and releases the AudioRecord in its finally block.
     */
    public synchronized void stopRecording() {
        // Clearing the flag also ends the send loop and makes fft break off.
        if(isRecording) {
            isRecording = false;
        }
        // These calls touch music_on, so stopRecording has to run on the UI thread.
        music_on.setSelected(isRecording);
        music_on.clearAnimation();
    }
    /**
     * Position in colorList: startRecording sets a random start and writeMessage advances it from
     * the send thread.
     */
    private int index = 0;
    /**
     * payload needs at least six characters; the first six are taken as hex RGB. Nothing is sent
     * until setPlugBean has given a plug.
     */
    private void sendMsg( String payload) {
        String s = payload.substring(0,6);
        iLog.d(TAG,"send music:"+s);
        if(mPlugBean != null){
            // The ControllBean for this plug's id is looked up in the app-wide map and passed on
            // to sendToServer.
            ControllBean controllBean = ControllApp.controllBeanMap.get(mPlugBean.getId());
            iLog.d("MUSIC", ColorUtil.rgbToHsv(s));
            // The data is 06, then rgbToHsv's result cut to s.length()-2 = 4 characters, then
            // 0000; the other arguments are fixed codes plus the plug's device type name and
            // address.
            TcpManager.getInstance(mContext).sendToServer("02", "0300", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), "06" + ColorUtil.rgbToHsv(s).substring(0,s.length()-2) + "0000",controllBean);
        }
    }

    /**
     * Takes effect at the next init(Canvas), which rebuilds its paints from these fields.
     */
    public void setBgStrokeWidth(int bgStrokeWidth) {
        this.bgStrokeWidth = bgStrokeWidth;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setDiameter(int diameter) {
        this.diameter = diameter;
    }

    /**
     * Colour table that writeMessage steps through; entries have eight hex characters, of which
     * only the first six are used.
     */
    String[] colorList  = {"FE00FE00","FE00FE00", "FE00FE00", "FD00FE00", "F800FE00", "F800FE00", "F600FE00", "F600FE00", "F500FE00", "F700FE00", "F700FE00", "F900FE00", "FA00FE00", "FC00FE00", "FE00FE00"
            , "FE00F900", "FE00F400", "FE00EC00", "FE00E500", "FE00DD00", "FE00D600", "FE00CB00", "FE00BF00", "FE00AE00", "FE009C00", "FE008E00", "FE007C00", "FE006A00", "FE005900", "FE003700", "FE001C00"
            , "FE090000", "FE250000", "FE620000", "FE920000", "FEC20000", "FED90000", "FEF40000", "FEFE0000", "EDFE0000", "B6FE0000", "A1FE0000", "88FE0000", "7AFE0000", "5AFE0000", "43FE0000", "2DFE0000", "1AFE0000", "04FE0000"
            , "00FE2000", "00FE3900", "00FE5100", "00FE6200", "00FE8500", "00FEA900", "00FED700", "00FEEE00", "00FAFE00", "00EEFE00", "00D2FE00", "00BAFE00", "009FEE00", "008BFE00", "0074FE00", "005AFE00", "0024FE00", "000EFE00"
            , "0300FE00", "1800FE00", "3600FE00", "5100FE00", "6600FE00", "7000FE00", "9200FE00", "B100FE00", "C000FE00", "CA00FE00", "D700FE00", "F400FE00"
            , "FE00F200", "FE00DD00", "FE00CE00", "FE00C200", "FE00A800", "FE009000", "FE007900", "FE006200", "FE003C00", "FE001800", "FE260000", "FE4A0000", "FE5E0000", "FE6F0000", "FE830000", "FEB30000", "FEC40000", "FEF60000"
            , "F2FE0000", "DDFE0000", "C0FE0000", "AAFE0000", "9BFE0000", "7AFE0000", "53FE0000", "36FE0000", "13FE0000", "01FE0000", "00FE2000", "00FE3E00", "00FE6500", "00FE9F00", "00FEC800", "00FEF200", "00FEFE00", "00DFEE00"
            , "00C1FE00", "009AFE00", "0076FE00", "0046FE00", "0036FE00", "0014FE00", "1B00FE00", "5100FE00", "7C00FE00", "8F00FE00", "9600FE00", "9A00FE00", "9B00FE00", "9A00FE00", "9000FE00"
            , "7F00FE00", "7500FE00", "6100FE00", "5300FE00", "4700FE00", "3D00FE00", "3700FE00", "2D00FE00", "1600FE00", "0500FE00", "0005FE00", "002AFE00", "004CFE00", "0060FE00", "0069FE00", "0080FE00", "0098FE00", "00A9FE00", "00B7FE00"
            , "00C1FE00", "00D1FE00", "00D7FE00", "00D4FE00", "00C2FE00", "0066FE00", "003DFE00", "4000FE00", "6400FE00", "7C00FE00", "AA00FE00", "C300FE00", "CD00FE00", "E200FE00", "FB00FE00"
            , "FE00F700", "FE00F300", "FE00EB00", "FE00E600", "FE00D800", "FE00CE00", "FE00B700", "FE00A700", "FE009900", "FE007B00", "FE006800", "FE005500", "FE003F00", "FE002600", "FE000300"
            , "FE160000", "FE350000", "FE540000", "FE6D0000", "FE7E0000", "FE900000", "FE950000", "FE9A0000", "FEA40000", "FEA00000", "FE8C0000", "FE4B0000", "FE170000", "FE002500", "FE003B00", "FE004800", "FE005200", "FE005700", "FE005600"
            , "FE005300", "FE004800", "FE003F00", "FE003400", "FE002800", "FE001A00", "FE000300", "FE0E0000", "FE290000", "FE4D0000", "FE620000", "FE840000", "FE9D0000", "FEB70000", "FECF0000", "FEE10000"
            , "FDFE0000", "E8FE0000", "D0FE0000", "C3FE0000", "ABFE0000", "8EFE0000", "7AFE0000", "6FEE0000", "60FE0000", "52FE0000", "3FEE0000", "2CFE0000", "21FE0000", "0CFE0000", "00FE0000", "00FE0F00", "00FE2900", "00FE3100", "00FE3B00"
            , "00FE5200", "00FE5F00", "00FE6A00", "00FE8200", "00FE9A00", "00FEB100", "00FECD00", "00FEFE00", "00EAFE00", "00C6FE00", "00ABFE00", "008FEE00", "004CFE00", "0035FE00", "0011FE00", "0500FE00"
            , "1D00FE00", "4A00FE00", "6C00FE00", "8900FE00", "AA00FE00", "B900FE00", "C200FE00", "D900FE00", "EA00FE00", "F300FE00", "FD00FE00"
            , "FE00C300", "FE00B700", "FE009D00", "FE008700", "FE007900", "FE006900", "FE005600", "FE004C00", "FE003B00", "FE002800", "FE001700", "FE001100", "FE100000"
            , "FE1E0000", "FE300000", "FE400000", "FE4A0000", "FE550000", "FE640000", "FE7A0000", "FE8F0000", "FEA70000", "FEC30000", "FED50000", "FEED0000", "FEFD0000", "E0FE0000", "CAFE0000", "BEFE0000", "B7FE0000"
            , "AAFE0000", "9DFE0000", "86FE0000", "73FE0000", "5FEE0000", "49FE0000", "37FE0000", "25FE0000", "19FE0000", "07FE0000", "00FE2000", "00FE4200", "00FE5500", "00FE7200", "00FE8A00", "00FE9B00", "00FEB200", "00FECB00", "00FEEC00"
            , "00F7FE00", "00D3FE00", "00B1FE00", "0093FE00", "005FEE00", "0029FE00", "0009FE00", "1400FE00", "2A00FE00", "5700FE00", "6900FE00", "7900FE00", "A700FE00", "B600FE00", "BE00FE00", "C500FE00", "D100FE00", "E900FE00", "FD00FE00"
            , "FE00FA00", "FE00EA00", "FE00D400", "FE00BF00", "FE00B900", "FE00B100", "FE00AC00", "FE00A000", "FE008D00", "FE008000", "FE006F00", "FE005F00", "FE004C00", "FE003300", "FE000A00", "FE1D0000", "FE400000", "FE5F0000", "FE850000", "FE9A0000", "FEBB0000", "FED90000"
            , "FEFE0000", "E4FE0000", "BCFE0000", "9FEE0000", "7AFE0000", "5DFE0000", "46FE0000", "34FE0000", "18FE0000", "00FE0000", "00FE1E00", "00FE4700", "00FE5E00", "00FE7200", "00FE8B00", "00FEA500", "00FEC900"};
    /**
     * Declared after colorList because instance initializers run in order; placed above it,
     * colorList would still be null here.
     */
    private final int MAX = colorList.length;
    /**
     * Set from the start of startRecording until the recording thread ends or setup fails, so
     * overlapping starts are refused.
     */
    private boolean isInit = false;

    // Largest power of two not greater than iint
    private int up2int(int iint){
        // Example: 640 doubles ret up to 1024, the first value above 640, and returns 512; 512
        // itself returns 512.
        int ret=1;
        while (ret<=iint)ret<<=1;
        return ret>>1;
    }
    /*
     * In-place radix-2 FFT.
     * @param xin input samples
     * @param N number of points, must be a power of two (e.g. 128, 256, 512, 1024)
     */
    public  void  fft(Complex[] xin,int N)
    {
        int f, m, nm, i, k, j, L, L1;
        Complex w = new Complex();
        Complex t = new Complex();
        float p;
        f=N;

        // Counts m = log2 N: for N = 8, f goes 4, 2, 1 and m ends at 3.
        for(m=1; (f=f/2)!=1; m++);
        // Indices 0 and N-1 are their own bit reversals, so the reorder covers 1 to N-2; j holds
        // the reversal of i, starting at N/2 for i = 1.
        nm=N-2;
        j=N/2;

        for(i=1; i<=nm; i++) {
            // Swapping only when i < j exchanges each pair once; for N = 8, 1 swaps with 4 and 3
            // with 6.
            if(i<j)
            {
                t=xin[j];
                xin[j]=xin[i];
                xin[i]=t;
            }
            // Adds one to j in reversed bit order: set bits are cleared from the top down, then
            // the first clear one is set. For N = 8 and j = 4, k = 4 clears it and k = 2 is set,
            // giving 2.
            k=N/2 ;
            while(k<=j) {
                j=j-k ;
                k=k/2 ;
            }
            j=j+k ;
            // A stop leaves the reorder unfinished so the thread can exit sooner.
            if(!isRecording){
                break;
            }
        }

        // Stage L combines butterflies spanning e2 = 2^L points, each pairing i with i + half.
        for(L=1; L<=m; L++) {
            int e2 = (int) Math.pow(2,L);
            L1=e2+1 ;
            int half = e2/2;
            for(j=0; j<half; j++) {
                // w holds cos(jp) and -sin(jp); for e2 = 4 and j = 1 the angle is about pi/2, so w
                // is about (0, -1).
                p = 2*pi/e2;
                w.real = Math.cos(j*p);
                w.image = -1*Math.sin(j*p);

                // xin[ip] must be computed before xin[i] is replaced, since both results read the
                // old xin[i] and the same t.
                for(i=j; i<N; i=i+e2) {
                    int ip = i+half;
                    t = xin[ip].cc(w);
                    xin[ip]=xin[i].cut(t);
                    xin[i]=xin[i].sum(t);
                    if(!isRecording){
                        break;
                    }
                }

                // Once recording stops, each remaining stage runs a single butterfly before these
                // breaks end it.
                if(!isRecording){
                    break;
                }
            }
        }
    }

    /**
     * Target plug; while it is null, sendMsg sends nothing.
     */
    private PlugBean mPlugBean;

    public PlugBean getPlugBean() {
        return mPlugBean;
    }

    public void setPlugBean(PlugBean plugBean) {
        this.mPlugBean = plugBean;
    }
}
