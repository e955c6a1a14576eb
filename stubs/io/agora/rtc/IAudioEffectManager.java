// Stand-in for Agora's voice SDK (io.agora.rtc, not served by Maven Central): the audio effect
// manager the call screen keeps; it calls none of its members.
package io.agora.rtc;

public interface IAudioEffectManager {
}
