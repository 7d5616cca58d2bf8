/*
 * Robolectric tests that run WishActivity end to end with bizId "biz". Each test builds a
 * WishConfig and plays the face engine through presenter.showFaceTips. It feeds the microphone
 * from a shared ShadowAudioRecord source driven by the static amplitude and bytesLeft. The OSS
 * endpoint points at a temporary folder, so uploads land under storage/bucket and can be read
 * back. Recording runs off the main thread, so the helpers wait by pumping the main looper.
 * Assertions cover views, dialogs, the finished result's errCode and written files.
 */
package com.veldavan.wish.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.widget.TextView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.R;
import com.veldavan.wish.api.IDTWishFragment;
import com.veldavan.wish.api.WishResponse;
import com.veldavan.wish.evidence.EvidenceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The wish flow started from WishActivity. The run plays the face engine (showFaceTips), the
 * microphone (ShadowAudioRecord's source) and the system's screen-capture dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WishFlowTest {

    /**
     * Volatile because the audio source reads these fields on the recording thread while the test
     * thread sets them.
     */
    private static volatile short amplitude;
    /**
     * Bytes the fake microphone still delivers. At 0, every read returns 0 bytes.
     */
    private static volatile int bytesLeft;
    private File storage;
    private ActivityController<WishActivity> controller;
    private WishActivity activity;

    @Before
    public void setUp() throws Exception {
        // The temporary folder is the OSS endpoint. With bucket "bucket" and prefix "biz", uploads
        // appear as files such as storage/bucket/biz_face.jpg.
        storage = Files.createTempDirectory("oss").toFile();
        OSSConfig oss = new OSSConfig();
        oss.BucketName = "bucket";
        oss.FileNamePrefix = "biz";
        oss.Endpoint = storage.getPath();
        ToygerConfig.getInstance().setAliyunOssConfig(oss);
        // With no custom listener, the built-in permission toast is shown, unless a test installs
        // its own listener.
        ToygerConfig.getInstance().setUiCustomListener(null);
        // This static flag survives between tests, so it is reset here to let each test see the
        // first toast again.
        WishShowPresenter.sHasShowPermissionToast = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Reads are capped by what is left. For example, with 32000 left and size 4096,
                // 4096 bytes are returned and 27904 remain.
                int count = Math.min(size, bytesLeft);
                for (int i = 0; i < count; i += 2) {
                    // Writes little-endian 16-bit samples, low byte first. For example, 8000
                    // (0x1F40) is written as 0x40 then 0x1F.
                    data[offset + i] = (byte) amplitude;
                    data[offset + i + 1] = (byte) (amplitude >> 8);
                }
                bytesLeft -= count;
                return count;
            }
        });
    }

    /**
     * items[w] gives the number of items in wish w. Wish 0 is readMode and the others are qaMode.
     * Questions join the two indexes, so wish 1, item 0 gives "Question 10". Each item lasts 5,
     * which shows as "5/5".
     */
    private static WishConfig config(boolean screen, int... items) {
        WishConfig config = new WishConfig();
        config.wishContent = new ArrayList<>();
        for (int w = 0; w < items.length; w++) {
            WishConfig.WishContent wish = new WishConfig.WishContent();
            wish.recognizeTypeName = "Wish " + w;
            wish.recognizeType = w == 0 ? "readMode" : "qaMode";
            wish.content = new ArrayList<>();
            for (int i = 0; i < items[w]; i++) {
                WishConfig.WishItem item = new WishConfig.WishItem();
                item.question = "Question " + w + i;
                item.time = 5;
                wish.content.add(item);
            }
            config.wishContent.add(wish);
        }
        config.controlConfig = new WishConfig.ControlConfig();
        config.controlConfig.screenEvidence = screen;
        return config;
    }

    private WishShowPresenter start(WishConfig config, VoiceConfig voiceConfig) {
        Intent intent = new Intent().putExtra("bizId", "biz").putExtra("wishConfig", config)
                .putExtra("voiceConfig", voiceConfig);
        // setup() takes the activity through create, start and resume, so the presenter and
        // fragment are attached when this returns.
        controller = Robolectric.buildActivity(WishActivity.class, intent).setup();
        activity = controller.get();
        return activity.presenter;
    }

    /**
     * Mono 16-bit capture settings. minTime and maxTime bound the total speech. A minTime of 3
     * against two one-second items gives the short-time dialog, and a maxTime of 0 gives the
     * long-time dialog. A sampleFreq of 1 makes the microphone fail.
     */
    private static VoiceConfig voiceConfig(int sampleFreq, int minTime, int maxTime) {
        VoiceConfig voiceConfig = new VoiceConfig();
        voiceConfig.setColl(new VoiceConfig.Coll());
        voiceConfig.getColl().channelNum = 1;
        voiceConfig.getColl().sampleFreq = sampleFreq;
        voiceConfig.getColl().sampleBit = 16;
        voiceConfig.getColl().minDb = 40;
        voiceConfig.getColl().minTime = minTime;
        voiceConfig.getColl().maxTime = maxTime;
        return voiceConfig;
    }

    /**
     * The tests pass status 12 where the record button should enable, 1 where the face is lost and
     * 17 for the stillness prompt.
     */
    private void face(int statusCode, int faceId, boolean lipMovement) {
        Bundle params = new Bundle();
        params.putInt("faceID", faceId);
        params.putBoolean("lipMovement", lipMovement);
        activity.presenter.showFaceTips(statusCode, 0, params);
    }

    /**
     * Advances the main looper's fake clock, so delayed posts such as the 500 ms enable and the
     * countdown fire on exact boundaries.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, 5 ms apart (about five seconds), idling the looper each time so
        // main-thread callbacks from other threads run. It then asserts once.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs work that the click posted, so the next assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showFace() {
        face(12, 1, false);
        // 500 ms is the face time after which the record button becomes enabled.
        idleFor(500);
    }

    /**
     * Speaks one item at the amplitude for a second of 16 kHz mono, and stops it. Returns the
     * recorded bytes.
     */
    private byte[] speak(short level, boolean lipMovement) throws Exception {
        // The record count before this item, so the wait below can tell when a new record arrives.
        final int records = activity.presenter.evidenceStatus.recordList.size();
        amplitude = level;
        // 32000 bytes is one second of 16 kHz mono 16-bit audio: 16000 samples times 2 bytes.
        bytesLeft = 32000;
        click(R.id.wish_record);
        // The face is sent after the recording starts, so the presenter sees this lip state during
        // the item.
        face(12, 1, lipMovement);
        waitFor(() -> bytesLeft == 0);
        click(R.id.wish_record);
        // A failed item shows a dialog instead of adding a record, so either outcome ends the
        // wait.
        waitFor(() -> activity.presenter.evidenceStatus.recordList.size() > records
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Rebuilds the same PCM bytes so callers can compare them with the WAV data after its
        // 44-byte header.
        byte[] expected = new byte[32000];
        for (int i = 0; i < expected.length; i += 2) {
            expected[i] = (byte) level;
            expected[i + 1] = (byte) (level >> 8);
        }
        return expected;
    }

    private String result() throws Exception {
        // The result code is RESULT_OK even for error outcomes, and the outcome is read from the
        // errCode extra.
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("errCode");
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void pressDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // region start, face presence and leaving

    @Test
    public void startEmptiesWorkFolderAndShowsFirstWish() throws Exception {
        // A leftover file in the cache's Wish folder must be removed when the flow starts.
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Wish/stale.wav");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        WishShowPresenter presenter = start(config(false, 2, 1), null);

        assertTrue(new File(presenter.wishWorkPath).isDirectory());
        assertFalse(stale.exists());
        assertEquals("Wish 0", text(R.id.wish_title));
        assertEquals("Question 00", text(R.id.wish_question));
        assertEquals(IDTWishFragment.WishMode.QA_MODE, presenter.wishContent.getWishes().get(1).getWishMode());
    }

    @Test
    public void withoutControlCallbackTheFlowEndsWithZ7001() throws Exception {
        WishShowPresenter presenter = start(config(false, 1), null);
        // Attaching again with no control callback ends the flow.
        presenter.setWishControlCallback(null);
        presenter.onViewAttach(presenter.mBizFragment, activity);

        assertEquals("Z7001", result());
        // A page that never loaded its content still closes.
        start(null, null);
        controller.pause().stop().destroy();
    }

    @Test
    public void faceEnablesRecordingAfter500msAndItsLossResetsWithZ7012() throws Exception {
        start(config(false, 2), null);
        face(12, 1, false);
        // 499 ms of face leaves the button disabled, and the 500th millisecond enables it.
        idleFor(499);
        assertFalse(activity.findViewById(R.id.wish_record).isEnabled());
        idleFor(1);
        assertTrue(activity.findViewById(R.id.wish_record).isEnabled());

        click(R.id.wish_record);
        // Losing the face while recording disables the button after 200 ms, shows the no-face
        // dialog and returns to the first question.
        face(1, 1, false);
        idleFor(199);
        assertTrue(activity.findViewById(R.id.wish_record).isEnabled());
        idleFor(1);
        assertFalse(activity.findViewById(R.id.wish_record).isEnabled());
        assertEquals(activity.getString(R.string.dtf_wish_dlg_no_face), dialogMessage());
        assertEquals("Question 00", text(R.id.wish_question));
    }

    @Test
    public void newFaceResetsAtOnceAndPromptFollowsStatus() throws Exception {
        start(config(false, 1), null);
        showFace();
        assertEquals(activity.getString(R.string.dtf_face_prompt), text(R.id.wish_prompt));
        face(17, 1, false);
        assertEquals(activity.getString(R.string.dtf_stack_time), text(R.id.wish_prompt));

        // A different faceId resets at once, disabling the button without showing any dialog.
        face(12, 2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.wish_record).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closeAsksToConfirmAndExitEndsWithZ1008() throws Exception {
        start(config(false, 1), null);
        // Back alone does nothing. Only the close view and its dialog end the page.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(R.id.wish_close);
        assertEquals(activity.getString(R.string.dtf_wish_dlg_exit_msg), dialogMessage());
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        click(R.id.wish_close);
        // In the exit dialog, the positive button keeps the flow going and the negative one exits
        // with Z1008.
        pressDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Z1008", result());
    }

    @Test
    public void pausedPageCountsAsNoFaceAndItsResumeAsksNothing() throws Exception {
        start(config(true, 1), null);
        // With screen evidence, the capture request starts with the page. Resuming later does not
        // start a second one.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.pause();
        showFace();
        assertFalse(activity.findViewById(R.id.wish_record).isEnabled());

        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.pause().stop().destroy();
    }

    // endregion

    // region voice items

    @Test
    public void twoItemsAreRecordedToWavAndComplete() throws Exception {
        WishShowPresenter presenter = start(config(false, 2), null);
        showFace();
        byte[] first = speak((short) 8000, true);
        assertEquals("Question 01", text(R.id.wish_question));
        byte[] second = speak((short) -8000, true);

        assertTrue(presenter.evidenceStatus.canGotoVerify());
        // Two one-second items give 2000 ms in total.
        assertEquals(2000L, presenter.evidenceStatus.voiceDuration);
        for (int i = 0; i < 2; i++) {
            byte[] wav = Files.readAllBytes(new File(presenter.evidenceStatus.recordList.get(i).voiceContent).toPath());
            assertEquals("RIFF", new String(wav, 0, 4));
            assertEquals("WAVEfmt ", new String(wav, 8, 8));
            // Each WAV file holds a RIFF/WAVE header, and after byte 44 it holds exactly the
            // spoken PCM.
            assertArrayEquals(i == 0 ? first : second, Arrays.copyOfRange(wav, 44, wav.length));
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void failedItemsShowTheirDialogAndRedoTheItem() throws Exception {
        start(config(false, 1), null);
        showFace();
        // Silence gives the low-volume dialog, and speaking without lip movement gives the
        // no-lip-movement dialog. A timed-out item shows the timeout dialog, with the item index
        // unchanged and no record kept.
        speak((short) 0, true);
        assertEquals(activity.getString(R.string.dtf_wish_dlg_low_volume), dialogMessage());
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        speak((short) 8000, false);
        assertEquals(activity.getString(R.string.dtf_wish_dlg_no_lip_movement), dialogMessage());
        pressDialog(AlertDialog.BUTTON_POSITIVE);

        click(R.id.wish_record);
        assertEquals("5/5", text(R.id.wish_countdown));
        idleFor(6000);
        assertEquals(String.format(activity.getString(R.string.dtf_wish_dlg_timeout), 5), dialogMessage());
        assertEquals(0, activity.presenter.currentItemIndex);
        assertTrue(activity.presenter.evidenceStatus.recordList.isEmpty());
    }

    @Test
    public void microphoneFailureAndZ7014EndTheFlow() throws Exception {
        // A sample rate of 1 makes the microphone fail. The resource-occupied dialog appears and
        // its OK ends the flow with Z1032.
        start(config(false, 1), voiceConfig(1, 0, 60));
        showFace();
        click(R.id.wish_record);
        face(12, 1, true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dtf_wish_dlg_resource_occupy), dialogMessage());
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Z1032", result());

        start(config(false, 1), null);
        VoiceResponse response = new VoiceResponse();
        response.reason = "Z7014";
        // Lip movement is marked first, and a Z7014 response then ends the flow with Z7001.
        activity.presenter.wishItemStatusTrace.markLipMoving();
        activity.presenter.onVoiceResponse(response);
        assertEquals("Z7001", result());
    }

    @Test
    public void totalDurationOutsideVoiceConfigRedoesTheLastItem() throws Exception {
        WishShowPresenter presenter = start(config(false, 1, 1), voiceConfig(16000, 3, 60));
        showFace();
        speak((short) 8000, true);
        speak((short) 8000, true);
        // Two one-second items fall under the minimum of 3. The last record is undone, leaving 1,
        // and the second wish is shown again.
        assertEquals(activity.getString(R.string.dtf_wish_dlg_short_time), dialogMessage());
        assertEquals("Question 10", text(R.id.wish_question));
        assertEquals(1, presenter.evidenceStatus.recordList.size());
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        controller.pause().stop().destroy();

        presenter = start(config(false, 1), voiceConfig(16000, 0, 0));
        showFace();
        speak((short) 8000, true);
        assertEquals(activity.getString(R.string.dtf_wish_dlg_long_time), dialogMessage());
        assertEquals(0, presenter.currentItemIndex);
    }

    // endregion

    // region upload and verification

    @Test
    public void completedFlowUploadsFaceAndVoicesAndVerifies() throws Exception {
        WishShowPresenter presenter = start(config(false, 1, 1), null);
        showFace();
        byte[] first = speak((short) 8000, true);
        // The face image is uploaded as biz_face.jpg next to the voices.
        activity.onHighQualityImage(new byte[] {1, 2, 3});
        byte[] second = speak((short) 9000, true);

        assertEquals("Z5120", result());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(storage, "bucket/biz_face.jpg").toPath()));
        assertArrayEquals(first, Arrays.copyOfRange(Files.readAllBytes(new File(storage, "bucket/biz_wish_voice_0.wav").toPath()), 44, 32044));
        assertArrayEquals(second, Arrays.copyOfRange(Files.readAllBytes(new File(storage, "bucket/biz_wish_voice_1.wav").toPath()), 44, 32044));
        // Voice file ids are the bucket-relative paths with a leading slash, in item order.
        assertEquals(Arrays.asList("/bucket/biz_wish_voice_0.wav", "/bucket/biz_wish_voice_1.wav"),
                presenter.generateVerifyContent().getVoiceAudioFileIds());
        controller.pause().stop().destroy();
    }

    @Test
    public void onlyAFailedVoiceUploadEndsTheFlow() throws Exception {
        // A directory at the voice's upload path makes that upload fail, ending the flow with
        // Z6001. Once it is removed, the same flow without a face image ends with Z5121.
        new File(storage, "bucket/biz_wish_voice_0.wav").mkdirs();
        start(config(false, 1), null);
        showFace();
        speak((short) 8000, true);
        assertEquals("Z6001", result());

        start(config(false, 1), null);
        new File(storage, "bucket/biz_wish_voice_0.wav").delete();
        showFace();
        speak((short) 8000, true);
        assertEquals("Z5121", result());
    }

    @Test
    public void videosHoldZ5120UntilTheirUploadEndsEvenInFailure() throws Exception {
        WishShowPresenter presenter = start(config(false, 1), null);
        // With all items done and a video id pending, Z5120 waits. Only the end of the
        // extra-content upload, failed here, finishes the page.
        presenter.evidenceStatus.setAllDone(true);
        presenter.videoFileIds.add("/bucket/video.mp4");
        presenter.getValidateCallback().sendErrorCode("Z5120", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        presenter.getValidateCallback().onExtraContentUploadFailed();
        assertEquals("Z5120", result());
    }

    // endregion

    // region screen evidence

    /**
     * What the system's screen-capture dialog returns when allowed.
     */
    private static Intent grant() throws Exception {
        // IMediaProjection is reached by reflection. The proxy returns the binder for asBinder and
        // false, 0 or null for every other method.
        final Class<?> iface = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder() {
            final Object projection = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface},
                    (proxy, method, args) -> method.getName().equals("asBinder") ? this
                            : method.getReturnType() == boolean.class ? (Object) false
                            : method.getReturnType() == int.class ? (Object) 0 : null);

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        };
        Bundle extras = new Bundle();
        // The extra key is read reflectively from MediaProjectionManager, and the binder token is
        // stored under it as the grant.
        extras.putBinder((String) MediaProjectionManager.class.getDeclaredField("EXTRA_MEDIA_PROJECTION").get(null), token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void screenEvidenceAsksForCaptureAfterOneBuiltInPrompt() throws Exception {
        start(config(true, 1), null);
        // The request's component must be the one that createScreenCaptureIntent targets.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                request.getComponent());
        assertEquals(activity.getString(R.string.dtf_wish_permission_tips), ShadowToast.getTextOfLatestToast());
        // A second start shows no second toast, because the static flag is already set.
        start(config(true, 1), null);
        assertEquals(1, ShadowToast.shownToastCount());

        final ArrayList<String> asked = new ArrayList<>();
        WishShowPresenter.sHasShowPermissionToast = false;
        // With a custom listener, the permission goes to the listener as "media_projection" and no
        // toast is added, but capture is still requested.
        ToygerConfig.getInstance().setUiCustomListener((a, permissions, scene) -> asked.addAll(permissions));
        start(config(true, 1), null);
        assertEquals(Arrays.asList("media_projection"), asked);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void deniedCaptureEndsWithZ1031() throws Exception {
        start(config(true, 1), null);
        // A cancelled capture shows the not-granted dialog, and its OK ends the flow with Z1031.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dtf_wish_message_box_message_permission_not_granted), dialogMessage());
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Z1031", result());
    }

    @Test
    public void grantedCaptureRecordsEachItemsScreenAndVoice() throws Exception {
        // Binding EvidenceService in this run returns a real service's binder, so the control's
        // connection gets an EvidenceBinder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EvidenceService.class),
                Robolectric.buildService(EvidenceService.class).create().get().onBind(null));
        WishShowPresenter presenter = start(config(true, 2), null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, grant());
        // Waits for the service connection to obtain the projection.
        waitFor(() -> presenter.wishItemStatusTrace.evidenceReady);
        // Robolectric's MediaRecorder writes no file: the run writes what it would have.
        for (int i = 0; i < 2; i++) {
            // These are the paths buildPath gives for wish 0 and each item with the "mp4"
            // extension.
            Files.write(new File(presenter.wishWorkPath, "wish_0_" + i + ".mp4").toPath(), new byte[] {(byte) i, 9});
        }
        showFace();
        speak((short) 8000, true);
        activity.onHighQualityImage(new byte[] {1});
        speak((short) 8000, true);

        assertEquals("Z5120", result());
        for (int i = 0; i < 2; i++) {
            WishResponse response = (WishResponse) presenter.evidenceStatus.recordList.get(i);
            // evidenceContent holds the videoPath that the save task recorded, and the voice
            // shares its base name as a .wav file.
            assertEquals(presenter.wishWorkPath + "/wish_0_" + i + ".mp4", response.evidenceContent);
            assertEquals(presenter.wishWorkPath + "/wish_0_" + i + ".wav", response.voiceContent);
            // Videos are uploaded as biz_wish_video_i.mp4, and their bytes are checked against the
            // files written above.
            assertEquals("biz_wish_video_" + i + ".mp4", presenter.verifyContent.extraContent.get(i).name);
            assertArrayEquals(new byte[] {(byte) i, 9},
                    Files.readAllBytes(new File(storage, "bucket/biz_wish_video_" + i + ".mp4").toPath()));
        }
        controller.pause().stop().destroy();
        // Destroying the page stops the screen recording, drops the recorder reference and unbinds
        // exactly one connection.
        assertFalse(presenter.wishRecordControl.recordingStarted);
        assertNull(presenter.wishRecordControl.evidenceRecorder);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    // endregion
}
