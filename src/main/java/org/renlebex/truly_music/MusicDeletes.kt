package org.renlebex.truly_music

/// Routes the system's delete-permission results to the live channel instance.
object MusicDeletes {
  /**
   * Answers false when no channel is registered or the request code is not DELETE_CODE, so other
   * result handlers can take it.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int): Boolean =
    MusicChannel.current?.handleResult(requestCode, resultCode) ?: false
}
