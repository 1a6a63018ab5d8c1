/*
 * Static factories build commands that all share opcode 46 and parameter 2 and yield no result.
 * Each factory picks a ParamId and an argument list, and buildPayload packs them as little-endian
 * ints: the parameter id, then the ear value unless it is NONE, then the arguments. The request is
 * fixed at construction, so each change of setting needs a newly built command.
 */
package com.cyravik.headsetframework.hvci;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

/** Implements a families of parameterized commands that have the following characteristics:
 *  1. It has the fixed opcode 46 with parameter 2
 *  2. It is associated with one or two earpieces, or none
 *  3. It takes a parameter id from the ParamId enum defined in this file
 */
public class ParameterizedCommand extends HvciCommand<Void>
{
    /**
     * Each constant carries the id written as the first payload int; gaps in the numbering are ids
     * this enum does not expose.
     */
    enum ParamId
    {
        ANC_MUTE (0x00),
        ANC_ON_OFF (0x01),
        ANC_CIRCLE_EFFECT_STATE (0x02),
        ANC_LEVEL_CONTROL (0x03),
        HA_TALKTHROUGH_ENABLE_DISABLE (0x04),

        PHONE_CALL_MODE_START_END (0x07),
        SOUNDCLEAR_NREC_ON_OFF (0x08),
        SOUNDCLEAR_BYPASS_MODE_ON_OFF (0x09),
        SOUNDCLEAR_BANDWIDTH_SELECT (0x0a),
        SOUNDCLEAR_MIC_NUMBER_SELECT (0x0b),

        ADAPTIVE_SIDETONE_ENABLE_DISABLE (0x0c),
        PLAYBACK_DYNAMIC_EQ_ENABLE_DISABLE (0x0d),
        PLAYBACK_CROSSFEED_ENABLE_DISABLE (0x0e),
        PLAYBACK_BASS_BOOST_ENABLE_DISABLE (0x0f),
        PLAYBACK_COMPRESSOR_ENABLE_DISABLE (0x10),
        ANC_LEVEL (0x13),
        SIDETONE_LEVEL (0x14),
        CYCLE_HA_MODE (0x15),
        SET_HA_MODE (0x16),
        FORCE_ADAPTIVE_SIDETONE (0x17),
        FORCE_TRAIN (0x18),
        FILTER_EVALUATION_MODE (0x19),
        CONDITION_CHECKER (0x1a),

        HA_ENABLE_DISABLE (0x1D),

        OFF_EAR_DETECT_ENABLE_DISABLE (0x1F),

        BINAURAL_RECORDING_ENABLE_DISABLE (0x21),

        ONE_SHOT_FORCE_TRAIN (0x24),

        FORCE_TRAIN_FILTER_RESET (0x26),

        ;

        private final int value;

        ParamId(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Package-private, so callers outside the package obtain instances only through the static
     * factories.
     */
    ParameterizedCommand(String name, ParamId paramId, EarSelection earSelection, int[] args)
    {
        super(
            name,
            (byte)46,
            (short)2,
            buildPayload(name, paramId.getValue(), earSelection, args)
        );
    }

    /**
     * Called inside the super(...) argument list, so it must be static; an oversized args array
     * throws before any packet exists.
     */
    @NonNull
    private static byte[] buildPayload(String name, int paramId, EarSelection earSelection, int[] args)
    {
        // More than twelve arguments throw before anything is allocated, which caps the payload at
        // 56 bytes: id, ear and twelve arguments.
        final int cMaxArgsCount = 12;
        if (args.length > cMaxArgsCount)
        {
            throw new InvalidParameterException(name + " number of arguments must be less than " + cMaxArgsCount + '.');
        }
        // The size is 4 for the id, 4 per argument and 4 more when an ear is given. ancMute with
        // LEFT gives 12 bytes: 00 00 00 00, then 02 00 00 00, then the toggle's int.
        ByteBuffer buffer = ByteBuffer.allocate(4 + (4 * args.length) + (earSelection == EarSelection.NONE ? 0 : 4));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(paramId);
        // NONE writes no ear field at all rather than -1, so the device receives one int fewer;
        // BOTH writes 0x7fffffff.
        if (earSelection != EarSelection.NONE)
            buffer.putInt(earSelection.getValue());
        for (int arg : args) {
            buffer.putInt(arg);
        }

        return buffer.array();
    }

    /**
     * Single-argument toggles pass ToggleState.getValue() as the only argument after the ear
     * field.
     */
    public static ParameterizedCommand ancMute(ToggleState toggle, EarSelection earSelection)
    {
        return new ParameterizedCommand("HvciAncMuteCommand", ParamId.ANC_MUTE, earSelection, new int[] { toggle.getValue() });
    }

    public static ParameterizedCommand adaptiveSidetoneEnable(ToggleState state, EarSelection selection) {
        return new ParameterizedCommand("HvciAstEnableCommand", ParamId.ADAPTIVE_SIDETONE_ENABLE_DISABLE, selection, new int[] { state.getValue() }); }

    public static ParameterizedCommand forceAdaptiveSidetone(ToggleState state, EarSelection selection) {
        return new ParameterizedCommand("HvciForceAstEnableCommand", ParamId.FORCE_ADAPTIVE_SIDETONE, selection, new int[] { state.getValue() }); }

    /**
     * Three arguments in fixed order: hm1_num_taps, hm2_num_taps, tx_delay; with an ear selected
     * the payload is 20 bytes.
     */
    public static ParameterizedCommand forceTrain(int hm1_num_taps, int hm2_num_taps, int tx_delay, EarSelection selection) {
        return new ParameterizedCommand("HvciForceTrainCommand", ParamId.FORCE_TRAIN, selection, new int[] { hm1_num_taps, hm2_num_taps, tx_delay }); }

    public static ParameterizedCommand haTalkthroughEnable(ToggleState state, EarSelection selection) {
        return new ParameterizedCommand("HvciHaTalkthroughEnableCommand", ParamId.HA_TALKTHROUGH_ENABLE_DISABLE, selection, new int[] { state.getValue() }); }

    /**
     * Unlike the other factories, the argument list starts with a count of 1 ahead of the mode, so
     * mode 3 for RIGHT gives the ints 0x16, 1, 1, 3.
     */
    public static ParameterizedCommand setHaMode(int mode, EarSelection selection) {
        final int cNumArgs = 1;
        return new ParameterizedCommand("HvciHaModeCommand", ParamId.SET_HA_MODE, selection, new int[] { cNumArgs, mode }); }

    public static ParameterizedCommand haEnabled(ToggleState state, EarSelection selection) {
        return new ParameterizedCommand("HvciHaEnabledCommand", ParamId.HA_ENABLE_DISABLE, selection, new int[] { state.getValue() }); }

    public static ParameterizedCommand phoneCallModeStartEnd(ToggleState state, EarSelection selection) {
        return new ParameterizedCommand("HvciPhoneCallModeStartEndCommand", ParamId.PHONE_CALL_MODE_START_END, selection, new int[] { state.getValue() }); }

    public static ParameterizedCommand scvBypass(ToggleState state, EarSelection selection) {
        return new ParameterizedCommand("HvciScvBypassCommand", ParamId.SOUNDCLEAR_BYPASS_MODE_ON_OFF, selection, new int[] { state.getValue() }); }

    /**
     * The level is passed through unchecked as a raw int.
     */
    public static ParameterizedCommand setAncLevel(int level, EarSelection selection) {
        return new ParameterizedCommand("HvciSetAncLevelCommand", ParamId.ANC_LEVEL, selection, new int[] { level }); }

    public static ParameterizedCommand binauralRecordingEnable(ToggleState toggleState, EarSelection earSelection)
    {
        return new ParameterizedCommand("HvciBinauralRecordingEnableCommand", ParamId.BINAURAL_RECORDING_ENABLE_DISABLE, earSelection, new int[] { toggleState.getValue() });
    }

    /**
     * Never writes an ear field, which gives an eight-byte payload: id 0x24 and then the toggle
     * value.
     */
    public static ParameterizedCommand oneShotForceTrain(ToggleState toggleState)
    {
        return new ParameterizedCommand("HvciOneShotForceTrainEnableCommand", ParamId.ONE_SHOT_FORCE_TRAIN, EarSelection.NONE, new int[] { toggleState.getValue() });
    }

    public static ParameterizedCommand offEarDetectEnable(ToggleState toggleState, EarSelection earSelection) {
        return new ParameterizedCommand("HvciOffEarDetectEnableCommand", ParamId.OFF_EAR_DETECT_ENABLE_DISABLE, earSelection, new int[] { toggleState.getValue() });
    }

    /**
     * With no ear and no arguments, the payload is the single int 0x26, four bytes in all.
     */
    public static ParameterizedCommand forceTrainFilterReset()
    {
        return new ParameterizedCommand("HvciForceTrainFilterResetCommand", ParamId.FORCE_TRAIN_FILTER_RESET, EarSelection.NONE, new int[] { });
    }
}
