/*
 * Connects an AudioSourceMixPlayer to four named events, and all four are delivered synchronously.
 * Each $callEvent_ method passes one event to a single player method: mute changes go to
 * onMuteChange, and editor resume, pause and shutdown go to onAppResume, onAppPause and onAppStop.
 * The three getters return the event names for each kind of delivery. The main-thread and
 * worker-thread lists are empty, so only the Synchrony handlers ever apply here.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_EditorShowState_SHUTDOWN;
import ly.img.android.events.$EventCall_TrimSettings_MUTE_STATE;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $AudioSourceMixPlayer_EventAccessor extends $EventSet implements
    $EventCall_TrimSettings_MUTE_STATE.Synchrony<AudioSourceMixPlayer>,
    $EventCall_EditorShowState_RESUME.Synchrony<AudioSourceMixPlayer>,
    $EventCall_EditorShowState_PAUSE.Synchrony<AudioSourceMixPlayer>,
    $EventCall_EditorShowState_SHUTDOWN.Synchrony<AudioSourceMixPlayer> {
  private static final String[] synchronyEventNames = {
    "TrimSettings.MUTE_STATE",
    "EditorShowState.RESUME",
    "EditorShowState.PAUSE",
    "EditorShowState.SHUTDOWN"
  };
  /**
   * These are empty arrays rather than null, so a caller that iterates the names simply sees zero
   * entries.
   */
  private static final String[] mainThreadEventNames = new String[0];
  private static final String[] workerThreadEventNames = new String[0];

  @Override
  public synchronized void add(final Object rawObject) {
    // The cast throws ClassCastException for anything other than an AudioSourceMixPlayer, before
    // super.add can register it.
    AudioSourceMixPlayer object = (AudioSourceMixPlayer) rawObject;
    super.add(object);
  }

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
  public void $callEvent_TrimSettings_MUTE_STATE(AudioSourceMixPlayer object) {
    object.onMuteChange();
  }

  @Override
  public void $callEvent_EditorShowState_RESUME(AudioSourceMixPlayer object) {
    object.onAppResume();
  }

  @Override
  public void $callEvent_EditorShowState_PAUSE(AudioSourceMixPlayer object) {
    object.onAppPause();
  }

  @Override
  public void $callEvent_EditorShowState_SHUTDOWN(AudioSourceMixPlayer object) {
    object.onAppStop();
  }
}
