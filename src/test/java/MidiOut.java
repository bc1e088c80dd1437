/*
 * A MIDI device provider that offers one synthesizer which sounds nothing and records the key
 * number of each note-on message it receives in notes. Game names MidiOut as the default
 * synthesizer and receiver through system properties, so the Java Sound lookup of either resolves
 * to this provider's device. Tests wait on the list or clear it, and Game.restart clears it for
 * each new MIDlet.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test stand-in for the phone's MIDI synthesizer, which this machine lacks (it has no audio
 * line): a synthesizer that makes no sound and keeps the notes it is sent, so that a test can
 * tell which track plays. Registered under META-INF/services and made the default synthesizer
 * and receiver by Game.
 */
public final class MidiOut extends MidiDeviceProvider
{
    /**
     * Synchronized because notes arrive from the playback side while a test thread reads and
     * clears the list.
     */
    static final List<Integer> notes = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * MidiDevice.Info's constructor is protected, hence the empty anonymous subclass; getDevice
     * compares against this exact instance.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("MidiOut", "test", "keeps the notes it is sent", "1") { };
    /**
     * One instance serves every lookup, so all notes land in the one list.
     */
    private static final Synth SYNTH = new Synth();

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] { INFO };
    }

    public MidiDevice getDevice(MidiDevice.Info info)
    {
        // Any other Info is refused, since this provider offers only the one device.
        if (info != INFO)
            throw new IllegalArgumentException();
        return SYNTH;
    }

    private static final class Synth implements Synthesizer, Receiver
    {
        public void send(MidiMessage message, long timeStamp)
        {
            // In MIDI a note-on with velocity 0 acts as a note-off, so only velocities above 0
            // count; data1 is the key number, such as the 60 GameTest waits for from the menu
            // track.
            if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON && ((ShortMessage) message).getData2() > 0)
                notes.add(((ShortMessage) message).getData1());
        }

        public MidiDevice.Info getDeviceInfo() { return INFO; }
        public void open() { }
        public void close() { }
        /**
         * Reported always open, with open and close doing nothing, so any number of opens and
         * closes leaves it working.
         */
        public boolean isOpen() { return true; }
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }
        /**
         * The synthesizer is its own receiver, so messages reach send whichever way the caller
         * obtained it.
         */
        public Receiver getReceiver() { return this; }
        public List<Receiver> getReceivers() { return Collections.<Receiver>singletonList(this); }
        /**
         * It sends nothing onward, so asking for a transmitter fails.
         */
        public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException(); }
        public List<Transmitter> getTransmitters() { return Collections.<Transmitter>emptyList(); }
        public int getMaxPolyphony() { return 16; }
        public long getLatency() { return 0; }
        public MidiChannel[] getChannels() { return new MidiChannel[16]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) { }
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) { }
        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
    }
}
