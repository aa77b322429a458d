/*
 * Routes named editor, trim, composition, video and save events to a RoxVideoCompositionOperation,
 * split into synchronous handlers and worker-thread handlers whose name lists the getters return.
 * Three events, VideoComposition.VIDEO_LIST_CHANGED, TrimSettings.START_TIME and
 * TrimSettings.END_TIME, appear in both lists and get two different reactions. The synchronous
 * path calls onTimelineUpdate, while the worker path calls onVideoReorder or onVideoRangeChanged.
 * When add registers an operation, it replays the range and resume handling for states already in
 * initStates. Export completion is not forwarded directly but goes through a TimeOutObject that
 * calls onVideoExportDone with the EditorShowState model.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_DONE;
import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_START;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_TrimSettings_END_TIME;
import ly.img.android.events.$EventCall_TrimSettings_START_TIME;
import ly.img.android.events.$EventCall_VideoComposition_VIDEO_LIST_CHANGED;
import ly.img.android.events.$EventCall_VideoComposition_VIDEO_SELECTED;
import ly.img.android.events.$EventCall_VideoComposition_VIDEO_START_TIME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_NEXT_FRAME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_SEEK;
import ly.img.android.events.$EventCall_VideoState_SEEK_START;
import ly.img.android.events.$EventCall_VideoState_SEEK_STOP;
import ly.img.android.events.$EventCall_VideoState_VIDEO_START;
import ly.img.android.events.$EventCall_VideoState_VIDEO_STOP;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.TimeOutObject;

@Deprecated
public class $RoxVideoCompositionOperation_EventAccessor extends $EventSet implements
    $EventCall_VideoState_VIDEO_STOP.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_TrimSettings_END_TIME.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoState_REQUEST_NEXT_FRAME.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoComposition_VIDEO_LIST_CHANGED.Synchrony<RoxVideoCompositionOperation>,
    $EventCall_EditorShowState_RESUME.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoState_SEEK_START.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoState_REQUEST_SEEK.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_TrimSettings_END_TIME.Synchrony<RoxVideoCompositionOperation>,
    $EventCall_EditorSaveState_EXPORT_DONE.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoState_VIDEO_START.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoComposition_VIDEO_LIST_CHANGED.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoState_SEEK_STOP.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_TrimSettings_START_TIME.Synchrony<RoxVideoCompositionOperation>,
    $EventCall_VideoComposition_VIDEO_START_TIME.Synchrony<RoxVideoCompositionOperation>,
    $EventCall_EditorSaveState_EXPORT_START.WorkerThread<RoxVideoCompositionOperation>,
    $EventCall_VideoComposition_VIDEO_SELECTED.Synchrony<RoxVideoCompositionOperation>,
    $EventCall_TrimSettings_START_TIME.WorkerThread<RoxVideoCompositionOperation> {
  // Each of these five names maps to onTimelineUpdate in its synchronous handler, so every
  // timeline-related change here refreshes the timeline on the delivering thread.
  private static final String[] synchronyEventNames = {
    "VideoComposition.VIDEO_LIST_CHANGED",
    "TrimSettings.END_TIME",
    "TrimSettings.START_TIME",
    "VideoComposition.VIDEO_START_TIME",
    "VideoComposition.VIDEO_SELECTED"
  };
  private static final String[] mainThreadEventNames = new String[0];
  // There are twelve worker-thread names. A name may also sit in the synchronous list, which is
  // how a single event gets both a synchronous and a worker reaction.
  private static final String[] workerThreadEventNames = {
    "VideoState.VIDEO_STOP",
    "TrimSettings.END_TIME",
    "VideoState.REQUEST_NEXT_FRAME",
    "EditorShowState.RESUME",
    "VideoState.SEEK_START",
    "VideoState.REQUEST_SEEK",
    "EditorSaveState.EXPORT_DONE",
    "VideoState.VIDEO_START",
    "VideoComposition.VIDEO_LIST_CHANGED",
    "VideoState.SEEK_STOP",
    "EditorSaveState.EXPORT_START",
    "TrimSettings.START_TIME"
  };

  @Override
  public synchronized void add(final Object rawObject) {
    RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
    // super.add runs first, so the operation is already registered before the catch-up calls below
    // reach it.
    super.add(object);
    // Either trim bound in initStates triggers exactly one onVideoRangeChanged. For example, if
    // both START_TIME and END_TIME are present, the range is still recomputed once, not twice.
    if (initStates.contains("TrimSettings.START_TIME") || initStates.contains("TrimSettings.END_TIME")) {
      object.onVideoRangeChanged();
    }
    // This mirrors the RESUME worker handler, so an operation added after the editor resumed still
    // receives showEditor.
    if (initStates.contains("EditorShowState.RESUME")) {
      object.showEditor();
    }
  }

  // There is one TimeOutObject per accessor, not per operation. Its callback fetches
  // EditorShowState through getStateModel when onTimeOut fires, not when EXPORT_DONE arrives.
  private TimeOutObject<RoxVideoCompositionOperation> onVideoExportDone = new TimeOutObject<RoxVideoCompositionOperation>().setCallback(new TimeOutObject.Callback<RoxVideoCompositionOperation>() {
    @Override
    public void onTimeOut(RoxVideoCompositionOperation object) {
      object.onVideoExportDone(getStateModel(EditorShowState.class));
    }
  });

  public String[] getSynchronyEventNames() {
    return synchronyEventNames;
  }

  public String[] getMainThreadEventNames() {
    return mainThreadEventNames;
  }

  public String[] getWorkerThreadEventNames() {
    return workerThreadEventNames;
  }

  @Override
  public void $callEvent_VideoState_VIDEO_STOP_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoStop();
  }

  @Override
  public void $callEvent_TrimSettings_END_TIME_WORKER_THREAD(RoxVideoCompositionOperation object) {
    // This is the worker-side reaction to END_TIME, while the synchronous handler for the same
    // event calls onTimelineUpdate instead. Both trim bounds lead into onVideoRangeChanged here.
    object.onVideoRangeChanged();
  }

  @Override
  public void $callEvent_VideoState_REQUEST_NEXT_FRAME_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoExportRequestNextFrame();
  }

  @Override
  public void $callEvent_VideoComposition_VIDEO_LIST_CHANGED(RoxVideoCompositionOperation object) {
    object.onTimelineUpdate();
  }

  @Override
  public void $callEvent_EditorShowState_RESUME_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.showEditor();
  }

  @Override
  public void $callEvent_VideoState_SEEK_START_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoSeekStart();
  }

  @Override
  public void $callEvent_VideoState_REQUEST_SEEK_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoSeek();
  }

  @Override
  public void $callEvent_TrimSettings_END_TIME(RoxVideoCompositionOperation object) {
    object.onTimelineUpdate();
  }

  @Override
  public void $callEvent_EditorSaveState_EXPORT_DONE_WORKER_THREAD(RoxVideoCompositionOperation object) {
      // Arms the shared TimeOutObject with 1000 and this operation instead of calling
      // onVideoExportDone directly, so the export-done reaction runs from the callback's
      // onTimeOut.
      onVideoExportDone.setTimeOut(1000, object);
  }

  @Override
  public void $callEvent_VideoState_VIDEO_START_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoStart();
  }

  @Override
  public void $callEvent_VideoComposition_VIDEO_LIST_CHANGED_WORKER_THREAD(RoxVideoCompositionOperation object) {
    // On the worker thread a list change becomes a reorder, whereas the synchronous handler for
    // the same event only refreshes the timeline.
    object.onVideoReorder();
  }

  @Override
  public void $callEvent_VideoState_SEEK_STOP_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoSeekStop();
  }

  @Override
  public void $callEvent_TrimSettings_START_TIME(RoxVideoCompositionOperation object) {
    object.onTimelineUpdate();
  }

  @Override
  public void $callEvent_VideoComposition_VIDEO_START_TIME(RoxVideoCompositionOperation object) {
    object.onTimelineUpdate();
  }

  @Override
  public void $callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoExportStarts();
  }

  @Override
  public void $callEvent_VideoComposition_VIDEO_SELECTED(RoxVideoCompositionOperation object) {
    object.onTimelineUpdate();
  }

  // This is the same range recomputation that END_TIME triggers on the worker thread, and that add
  // performs when a trim state is already present at registration.
  @Override
  public void $callEvent_TrimSettings_START_TIME_WORKER_THREAD(RoxVideoCompositionOperation object) {
    object.onVideoRangeChanged();
  }
}
