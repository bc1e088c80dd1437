/*
 * Wraps an MMAPI Player around a MIDI resource loaded from the classpath. loadResource must run
 * before play, stop or release, since each of them uses the player it creates.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{

    // 音频输入流
    private InputStream inStream = null;

    // 播放器对象
    private Player player = null;

    // 音频文件格式
    private String mime = "audio/midi";

    public final void loadResource(String path)
    {
        try
        {
            // If the path is not found the stream is null, createPlayer then throws, and the error
            // is only printed, so the player field keeps its previous value.
            inStream = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(inStream, this.mime);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void release()
    {
        try
        {
            if (inStream == null)
            {
                return;
            }
            player.stop();
            player.close();
            // Clearing the stream makes a second release return early at the null check.
            inStream = null;
        }
        catch (Exception exception)
        {
            System.out.println("destory sound err");
        }
    }

    public final void stop()
    {
        try
        {
            // Any failure is silently ignored, including when no player was ever created.
            player.stop();
        }
        catch (Exception t)
        {
        }
    }

    public final void play(int loopCount)
    {
        try
        {
            // Realizing and then prefetching moves the player into the state that start expects.
            player.realize();
            player.prefetch();
            // loopCount is the MMAPI loop count: -1 loops forever, and 0 is rejected, with the
            // exception only printed.
            player.setLoopCount(loopCount);
            player.start();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
