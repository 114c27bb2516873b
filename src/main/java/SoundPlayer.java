/*
 * Wraps MMAPI Players in a fixed number of slots and remembers the resource each slot was loaded
 * from. loadSource creates a slot's player, then playAt prefetches it, sets its loop count and
 * starts it; a start asked for while another sound is started is only recorded as pending. As
 * listener of each player it creates, playerUpdate clears the playing state when media ends or
 * stops. tick restarts pending or stalled looped sounds, and hide and show silence playback and
 * later resume the last looped request.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {


	/**
	 * Set by a STARTED event and cleared when media ends or stops. While it is set, startAt only
	 * records the request.
	 */
	private boolean started=false;
	public Player []players;
	private boolean hidden=false;
	private boolean seekOnStart;
	private int count;
	private int prefetchMode;
	private boolean keepLoaded;
	private boolean []loaded;
	private String[]resources;
	private int volume;
	private int[]levels;
	/**
	 * The slot requested but not yet started, or -1 for none.
	 */
	private int pendingIndex=-1;
	private boolean pendingLoop=false;
	private int playingIndex=-1;
	private boolean playingLoop=false;
	/**
	 * The last looped slot requested, which show replays and stopPlayback clears.
	 */
	private int resumeIndex=-1;

	/**
	 * prefetchMode 1 prefetches at load time, while 0 deallocates other prefetched players before
	 * each start. keepLoaded false closes and recreates a slot on every load. seekStart sets the
	 * media time before each start and skips deallocation on stop.
	 */
	public SoundPlayer(int slotCount, int prefetchMode, boolean keepLoaded, boolean seekStart)
	{
		count=slotCount;
		players=new Player[count];
		this.prefetchMode = prefetchMode;
		this.keepLoaded=keepLoaded;
		seekOnStart=seekStart;
		loaded=new boolean[count];
		for(int i=0;i<count;i++)
			loaded[i]=false;
		levels=new int[count];

		for(int i=0;i<count;i++)
			setLevel(i,0);
		volume=100;
		resources=new String[count];
	}
	public final synchronized void playerUpdate(Player player, String event, Object eventData) {
		if(event==PlayerListener.STARTED)
		{
			started=true;
		} else if(event==PlayerListener.END_OF_MEDIA || event==PlayerListener.STOPPED)
		{
			// For a looped sound, END_OF_MEDIA leaves the playing state in place so the loop stays
			// tracked.
			if(playingLoop && event==PlayerListener.END_OF_MEDIA)
				return;
			if(!keepLoaded)
				unloadAll();
			started=false;
			playingIndex=-1;
			playingLoop=false;
		}
	}
	// unloads all sounds
	public final void unloadAll(){
		for(int i=0;i<count;i++)
			unload(i);
	}
	private void unload(int index)
	{
		if(players[index] != null)
		{
			players[index].close();
			players[index]=null;
		}
		loaded[index] = false;
	}
	public final void playAt(int index, boolean loop)
	{
		if(index<0)
			return;
		if(volume<=0)
			return;
		startAt(index,loop);
	}
	private synchronized boolean startAt(int index, boolean loop)
	{
		if(loop)
			resumeIndex=index;
		else resumeIndex=-1;
		// this will be buffered
		pendingIndex=index;
		pendingLoop=loop;

		// While another sound is started the request just stays pending, and it returns false.
		if(started)
		{
			return false;
		}
		sleep(5);
		// An unloaded slot is loaded again from the resource name stored for it.
		if(!loaded[index])
			if(!loadSource(resources[index],index))
				return false;
		// In mode 0, every prefetched player is released before this one is prefetched.
		if (this.prefetchMode == 0) {
			deallocateAll();
		}
		if(!tryPrefetch(players[index]))
			return false;
		if(loop) {
			// fall back to 0 where -1 is rejected
			try {
				players[index].setLoopCount(-1);
			} catch (IllegalArgumentException e) {
				players[index].setLoopCount(0);
			}

		}
		else
			players[index].setLoopCount(1);
		if(seekOnStart){
			try{
				// Media time is in microseconds, and a failed seek is ignored.
				players[index].setMediaTime(1L);
			}catch (Exception e) {
			}
		}

		// pendingIndex is cleared only after start succeeds, so a failed start leaves the request
		// pending.
		if(players[index].getState()==Player.PREFETCHED)
			try{
				playingIndex=index;
				playingLoop=loop;
				players[index].start();
				pendingIndex=-1;
				applyVolume(players[index]);
				return true;
			}catch (Exception e) {
				return false;
			}
		return false;
	}
	public final boolean loadSource(String resource, int index) {
		return load(resource,index,mimeTypeOf(resource));
	}
	private boolean load(String resource,int index,String mime)
	{
		Player player = null;
		try{
			// Without keepLoaded, each load stops playback, closes the slot and resets all playing
			// and pending state first.
			if(!keepLoaded){
				stopPlaying();
				if(players[index] != null)
					players[index].close();
				players[index] = null;
				loaded[index] = false;
				started=false;
				playingIndex=-1;
				playingLoop=false;
				pendingIndex=-1;
				pendingLoop=false;
			}
			// With keepLoaded, an already loaded slot is reused and the resource argument is
			// ignored.
			if(loaded[index])
				return true;
			ByteArrayInputStream in=new ByteArrayInputStream(ResourceLoader.readResource(resource));
			player = Manager.createPlayer(in, mime);
			player.addPlayerListener(this);
			player.realize();
			if(prefetchMode == 1) {
				if(!tryPrefetch(player)) {
					player.close();
					return false;
				}
			}
			players[index]=player;
			resources[index]=resource;
			if(players[index] != null) {
				loaded[index]=true;
			}
			return true;
		}catch (Exception e) {
			if(player != null)
				player.close();
		} 
		return false;
	}
	/**
	 * Chooses the type from the file ending, and any other ending gives null.
	 */
	private static String mimeTypeOf(String resource) {
		String mime=null;
		if(resource.endsWith("wav"))
			mime="audio/x-wav";
		else if(resource.endsWith("amr"))
			mime="audio/amr";
		else if(resource.endsWith("mid"))
			mime="audio/midi";
		else if(resource.endsWith("mp3"))
			mime="audio/mpeg";
		return mime;
	}
	/**
	 * Returns true only if the player ends up PREFETCHED, so a started or unrealized player gives
	 * false.
	 */
	private static boolean tryPrefetch(Player player)
	{
		if (player == null) return false;
		if(player.getState()==Player.REALIZED)
			try{
				player.prefetch();
			}catch (Exception e) {
				return false;
			}
		else if(player.getState()!=Player.PREFETCHED)
			return false;
		return true;
	}
	private void deallocateAll() {
		for (int i=0; i<count; i++) {
			if(players[i]!=null && players[i].getState()==Player.PREFETCHED)
				players[i].deallocate();
		}
	}
	/**
	 * Also clears resumeIndex, so a later show does not restart the music.
	 */
	public final void stopPlayback() {
		pendingIndex=-1;
		pendingLoop=false;
		resumeIndex=-1;
		stopPlaying();
	}
	private void stopPlaying()
	{
		try{
			if(playingIndex != -1) {
				if(players[playingIndex]!=null) {
					players[playingIndex].stop();
					if (!seekOnStart)
						players[playingIndex].deallocate();
				}
			}
		}catch (Exception e) {
		}
	}
	private void setVolumeLevel(int vol)
	{
		// Values outside 0 to 100 are ignored and the old volume is kept.
		if (vol >= 0 && vol <= 100)
			volume = vol;
	}
	public final void setVolume(int level) {
		setVolumeLevel(level);
		if(playingIndex!=-1)
			applyVolume(players[playingIndex]);
	}

	private void applyVolume(Player player)
	{
		VolumeControl volCtrl;
		// A player without a VolumeControl keeps its own level.
		if(player != null && (volCtrl = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null)
			volCtrl.setLevel(volume);
	}

	private void setLevel(int index, int level)
	{
		if(index<count && index>=0)
			levels[index]=level;
	}
	/**
	 Hide this sound player s.t. even if the canvas is shown it won't play sound
	 */
	public final void hide()
	{
		hidden=true;
		pendingIndex=-1;
		pendingLoop=false;
		stopPlaying();
		started=false;
		playingIndex=-1;
		playingLoop=false;
	}
	/**
	 Make this sound player show that it can play sound
	 */
	public final void show() {
		hidden=false;
		if(resumeIndex!=-1)
			playAt(resumeIndex, true);
	}
	/**
	 Called periodically to start a pending looped sound or restart a looped
	 sound that is no longer playing.
	 */
	public final void tick() {
		synchronized (this) {
			if (hidden)
				return;
			// Only a pending looped request is retried here, and a pending one-shot sound is never
			// started by tick.
			if(pendingIndex!=-1 && !started) {
				if(pendingLoop)
					playAt(pendingIndex, pendingLoop);
			}
			else if(started && players[playingIndex] != null && players[playingIndex].getState() != Player.STARTED && playingLoop) {
				// started is cleared first because startAt refuses to start anything while it is
				// set.
				started=false;
				playAt(playingIndex, playingLoop);
			}
		}
	}
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
			Thread.yield();
		} catch (Exception e) {}
	}


	/**
	 Lowers (step < 0) or raises the volume of the playing sound by step; used when the player dies.
	 */
	public static void fade(int index, int step) {
		SoundPlayer player = SoundHandler.sound;
		// Only the slot now playing is changed, and the result is clamped to 0 to 100. For
		// example, volume 60 with step -25 gives 35.
		if (player != null && player.playingIndex == index)
			player.setVolume(Math.max(0, Math.min(100, player.volume + step)));
	}
}
