/*
 * Keeps one MMAPI Player per sound slot, up to 24, loads each from a resource named by GameScreen
 * and applies the prefetch, volume, loop and stop options from ConfigReader. As a Runnable it
 * plays the slot in the index field, so index and loops[index] must be set before run. lastStart
 * links run and stopPlayer: a stop clears it so the next start is never blocked.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {

	Player[] players = new Player[24];
	boolean[] loops = new boolean[24];

	int lastStart=-1;
	int index;

	final boolean loadPlayer(int i) {
		String fileName = GameScreen.instance.getSoundName(i);
		InputStream is = null;
		try {

			String soundType = null; 
			
			if(fileName.endsWith(".wav"))
				soundType = "audio/x-wav";
			else if(fileName.endsWith(".amr"))
				soundType = "audio/amr";
			else if(fileName.endsWith(".mid"))
				soundType = "audio/midi";
			else  // any other extension: fall back to a .wav of the same name
			{
				// With no known extension the name up to its first dot gets .wav, so "a.b.ogg"
				// becomes "a.wav" and "beep" becomes "beep.wav".
				int dot;
				if(( dot = fileName.indexOf(".")) >= 0)
					fileName = fileName.substring(0, dot);

				fileName = fileName + ".wav";
				soundType = "audio/x-wav";
			}

			is = getClass()
					.getResourceAsStream(fileName);
			// a player still holding the slot is closed before the new one replaces it
			if(players[i] != null)
				players[i].close();
			players[i] = Manager.createPlayer(is,soundType);
			is = null; // the player owns the stream now
			if(ConfigReader.prefetchSounds)
				players[i].realize();

			if(ConfigReader.volumeControl){
				VolumeControl vc = null;
				if((vc = (VolumeControl)((Controllable)players[i]).getControl("VolumeControl"))!=null)
					vc.setLevel(ConfigReader.volumeLevel);
			}
		} catch (Exception e) {
			try {
				if(is != null)
					is.close();
			} catch (Exception closeError) {
			}
			return false;
		}
		return true;
	}

	public final void stopPlayer(int playerNo) {
		if (players[playerNo] == null)
			return;
		try {
			lastStart=-1;
			players[playerNo].stop();
			if(ConfigReader.deallocateOnStop)
				players[playerNo].deallocate();
			if(ConfigReader.closeOnStop)
			{
				players[playerNo].close();
				players[playerNo]=null;
			}
		} catch (Exception e) {
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stopPlayer(i);
		}
	}

	public final void run() {
		final int i = index;
		final boolean loop = loops[index];
		soundLoop: {
			// Starts only if lastStart is at most the slot's flags, plus one when a flag is
			// pending: lastStart 5 with flags 4 plays only while pending.
			if (!(this.lastStart > (GameScreen.instance.getSoundFlags(i)+(GameScreen.instance.isPendingFlag()?1:0)))) 
			{
				try {
					this.lastStart = GameScreen.instance.getSoundFlags(i);
					// A stop with closeOnStop closes and nulls the slot, so each play rebuilds it.
					if(ConfigReader.closeOnStop)
						loadPlayer(i);
					if (players[i] == null)
						break soundLoop;

					if(ConfigReader.prefetchSounds)
						players[i].prefetch();

					// -1 loops until stopped; otherwise a looping sound repeats 500 times.
					if(ConfigReader.loopForever)
						players[i].setLoopCount(loop ? -1 : 1);
					else
						players[i].setLoopCount(loop ? 500 : 1);

					players[i].start();
				} catch (Exception e) {

				}
			}
		}
	}
}
