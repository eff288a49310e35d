/*
 * Each pass of run drains the packed events in eventQueue. Unless inputBlocked is set, it then
 * advances timers and animation, repaints, and runs pendingTasks. The first pass comes from the
 * thread that startGame starts, and every pass ends by queueing itself again through
 * Display.callSerially until destroyApp sets destroyed. Commands 5 and 6 block and unblock the
 * frame work, and the timers array and pauseTime keep paused periods out of measured time.
 * GameSprite.lock and unlock bracket each section that touches game state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point. The game work runs on the UI thread through
// Display.callSerially and is driven by a small queue of packed input events.
public class ScrabbleApp
		extends MIDlet
		implements Runnable
{
	/**
	 * Base of game time: run measures elapsed milliseconds from here, and startGame moves it
	 * forward by each pause so that paused time is not counted.
	 */
	public long startTime = System.currentTimeMillis();

	public Thread gameThread;

	public boolean suspended;

	public int queueSize;

	public long lastInputTime;

	/**
	 * Set once by destroyApp; run stops rescheduling itself when it sees the flag.
	 */
	public volatile boolean destroyed;

	public boolean repaintFlag;

	public volatile boolean loading;

	public boolean initialized;

	/**
	 * Fixed FIFO of eight packed events; slot 0 is the oldest, and queueSize counts the filled
	 * slots.
	 */
	public long[] eventQueue = new long[8];
	public boolean wantsRestart;
	/**
	 * Set by command 5 and cleared by command 6; while it is set, run skips the frame step and
	 * only polls for wantsRestart.
	 */
	public volatile boolean inputBlocked;
	public boolean stopRequested;
	public String statusText = "";
	public boolean idle;
	/**
	 * Moment of the pause, or -1 while running; while it is set, run freezes elapsed game time at
	 * this value.
	 */
	public long pauseTime = -1;
	/**
	 * True until the first run pass has created and shown the canvas; startGame starts the thread
	 * only while this is true and no thread exists.
	 */
	public boolean needsInit;

	/**
	 * Marks the app suspended when visible is 1; any other value leaves the flag unchanged.
	 */
	public final void handleEvent ( int visible )
	    {
			if ( visible == 1 )
				{
					this.suspended = true;
					return;
				}
		}
	/**
	 * Clears suspended only when the argument is false; true leaves the flag as it is.
	 */
	public final void clearSuspended ( boolean visible )
	    {
			if ( visible )
				return;
			if ( this.suspended )
				this.suspended = false;
		}
	/**
	 * True resumes by clearing suspended; false updates the scene and exits through Board.exitApp.
	 */
	public final void setVisibility ( boolean visible )
	    {
			
		    if ( visible )
				{
					this.suspended = false;
					return;
				}
			Board.updateScene();
			Board.exitApp( Board.mainApp );
			
		}
	/**
	 * Stores the creating thread in Board.threads, publishes this instance as Board.mainApp and
	 * Board.appRef, and either initializes Dialogs on first construction or resumes it when it is
	 * already initialized.
	 */
	public ScrabbleApp ()
	    {
			this.lastInputTime = System.currentTimeMillis();
			this.suspended = false;
			Thread mainThread = Thread.currentThread();
			Board.threads[Board.counter++] = mainThread;
			this.needsInit = true;
			Board.mainApp = this;
			Board.appRef = this;
			if( !Dialogs.isInitialized() )
				{
					Dialogs.initialize( Display.getDisplay( this ) , 150 , this , this );
					return;
				}
			Dialogs.resume();
		}

    public void startApp()
        {
			this.startGame();
			
		}

    /**
     * Shifts startTime past any pause. It then either starts the game once or, when the game is
     * already running and loading or input is blocked, posts command 6 to resume.
     */
    public final void startGame()
	    {
			if ( this.pauseTime != -1 )
				{
					// Example: startTime 1000, paused at 5000 and resumed at 8000 gives startTime
					// 4000, so elapsed time at 8000 is again 4000.
					this.startTime += System.currentTimeMillis() - this.pauseTime;
					this.pauseTime = -1;
				}
			if( this.gameThread != null || !this.needsInit )
				{
					if( this.loading || this.inputBlocked )
						{
							Board.handleCommand( ( short ) 6 , ( short ) 0 , ( short ) 0 , ( short ) 0 , this );
							return;
						}
					return;
				}
			else
				{
					this.gameThread = new Thread( this );
					Board.threads[Board.counter++ ] = this.gameThread;
					// Board.context and Board.settings must exist before the thread starts,
					// because the first run pass reads Board.context.activeState.
					Board.context = new GameContext();
					Board.context.midlet = this;
					GameSprite.setResolution( Board.makeResolution( 240 , 400 , 24 ) );
					Board.settings = new GameScreen( 1 );
					this.gameThread.start();
					return;
				}
		}
    public void pauseApp()
	    {
			GameSprite.onPause( this );
			
		}
    /**
     * Runs only once, guarded by destroyed; after updating the scene it saves Board.settings, but
     * only when its mode is 1.
     */
    public void destroyApp(boolean unconditional)
	    {
			if ( this.destroyed )
				return;
			this.destroyed = true;
			Board.updateScene();
			GameScreen settings = Board.settings;
			if ( settings.mode != 1 )
				return;
			GameSprite.saveState( settings );
		}
    public void run()
	    {
			// First pass only: creates the GameScreen2 canvas, makes it current and sizes the
			// active screen to it, then clears needsInit.
			if( Board.assets == null )
				{
					Board.assets = new GameScreen2();
					Board.enabled = false;
					Display display = Display.getDisplay( this );
					display.setCurrent( Board.assets );
					GameScreen activeState = Board.context.activeState;
					int width = GameSprite.screenWidth( Board.assets );
					int heightt = GameSprite.screenHeight( Board.assets );
					Board.initScreen( width , heightt , activeState );
					this.needsInit = false;
				};
			// Start time of this pass; later compared with frameStartTime and lastInputTime to
			// decide whether to force a repaint.
			long startTime = System.currentTimeMillis();
			GameSprite.lock();
			while (this.queueSize > 0 && !this.stopRequested) 
				{
					// Each event packs the command in the top 16 bits and its arguments below.
					long f = this.eventQueue[0];
					short command =( short ) ( f >>> 48 );
					// position takes bits 16 to 47 as one int, while longg and intt split the same
					// bits into two shorts. Example: 0x0009001000200000 gives command 9, longg 16,
					// intt 32 and position 0x00100020; the lowest 16 bits are unused.
					int position = ( int ) ( ( f & 0xffffFFFF0000L ) >>> 16 );
					short longg = ( short ) ( ( f & 0xffff00000000L ) >>> 32);
					short intt = ( short ) ( ( f & 0xffff0000L ) >>> 16 );
					// Shifts the queue left one slot to drop the consumed event; with a single
					// event no shift is needed because queueSize falls to zero.
					if( this.queueSize > 1 )
						{
							for (int i = 0; i < 7; i++) 
								{
									this.eventQueue[i] = this.eventQueue[i + 1];
								} 
						}
					this.queueSize--;
					switch ( command )
						{
						    // Commands 1 and 2 translate position as a key first, while 3 and 4
						    // use it as given.
						    case 1: Board.setPhase( Board.translateKey( position , false , Board.assets ) );
						    continue;
								
							case 2: GameSprite.postEvent( Board.translateKey( position , true , Board.assets ) , true , Board.settings );
							continue;
							
							case 3: Board.setPhase( position );
							continue;
							
							case 4: GameSprite.postEvent( position , true , Board.settings );
							continue;
								
							// Command 12 lays out the active screen again, with the width in longg
							// and the height in intt.
							case 12: Board.initScreen( ( int ) longg, ( int ) intt, Board.context.activeState );
							continue;
							
							// Command 5 blocks input and frame work. It clears an over state by
							// posting tickCount and records the mute time in timers[1]. In mode 1
							// it opens the menu and stops a focused sprite whose kind2 is 1,
							// cancelling it first when handling is 2 or 3.
							case 5: 
							    {
									this.loading = false;
									this.inputBlocked = true;
									GameScreen activeState = Board.context.activeState;
									if ( activeState.over )
								    {
										activeState.over = false;
										Board.markDirty( ( Element ) activeState );
										GameSprite.postEvent( activeState.tickCount , true , activeState );
									}
									activeState = Board.context.activeState;
									if ( !activeState.muted )
								    {
										activeState.muted = true;
										activeState.timers[1] = System.currentTimeMillis();
										if ( activeState.mode == 1 )
									    {
											GameSprite.openMenu( Board.getMenu() );
											GameSprite sprAtFocus = (GameSprite) activeState.display;
											if( sprAtFocus != null )
												{	
													if( sprAtFocus.kind2 == 1 )
														{
															int sprHandling = sprAtFocus.handling;
															if( sprHandling == 3 || sprHandling == 2 )
																{
																	GameSprite.cancel( sprAtFocus );
																}
															sprAtFocus.active = false;
															sprAtFocus.state = 4;
														}
												}
										}
								    }
							    }
							// break leaves only the switch, so the loop goes on with the next
							// event, as the continue in the other cases does.
							break;
							
								
							// Command 6 undoes command 5; it acts only while inputBlocked is set,
							// and clears that flag last, after the screen has been refreshed.
							case 6:
							    {
									this.lastInputTime = System.currentTimeMillis();
									if ( this.inputBlocked )
								    {
										GameScreen activeState = Board.context.activeState;
										if ( !activeState.over )
									    {
										activeState.over = true;
										Board.markDirty( ( Element ) activeState );
										Slots playerState = Board.getPackCache();
										// Clears modified around clearPack and sets it again
										// afterwards, so the pack cache stays marked modified.
										if (playerState.modified) 
											{
												playerState.modified = false;
												Board.clearPack( ( byte ) 0 , playerState );
												playerState.modified = true;
											}
									    }
										activeState = Board.context.activeState;
										if ( activeState.muted )
									    {
											activeState.muted = false;
											// Adds the muted span to timers[0]: muted at 10000 and
											// resumed at 12500 adds 2500.
											activeState.timers[0] += System.currentTimeMillis() - activeState.timers[1];
											activeState.timers[1] = 0;
											int width = GameSprite.screenWidth( Board.assets );
											int heightt = GameSprite.screenHeight( Board.assets );
											// Lays the screen out again only when the canvas size
											// differs from the size the screen was built for.
											if ( !Board.matchesPosition( width , heightt , activeState ) )
												Board.initScreen( width , heightt , activeState );
										}
										GameSprite.getScene();
										Board.updatePlayback( this.repaintFlag );
										try
									    {
											Thread.sleep( ( long ) 1 );
									    }
										catch ( InterruptedException interruptedException )
									    {
									    }
										this.inputBlocked = false;
										this.idle = true;
									}
							    }
								continue;
								
							case 7: Board.enabled = true;
							Board.markDirty( ( Element ) Board.context.activeState );
							continue;
							
							case 8: Board.updateScene();
							Board.exitApp( Board.mainApp );
							continue;
							
							// Command 9 acts only when the pack cache is marked modified: it
							// records the point and the element under it, then notifies that
							// element with code -116.
							case 9:
							    {
									Slots playerState = Board.getPackCache();
									int point = GameSprite.packPoint( longg , intt , ( byte ) 0 );
									if ( playerState.modified )
								    {
										playerState.coords[0] = longg;
										playerState.coords[1] = intt;
										playerState.items[0] = Board.context.activeState.hitTest( longg , intt );
										Board.notifyNodes( playerState.items[0] , ( byte ) -116 , point , ( byte ) 0 , playerState );
										
								    }
								}
								continue;
								
							// Command 10 acts only when the point has moved: the previously
							// tracked element gets -114 if the hit element changed, then the
							// current one gets -115.
							case 10:
							    {
									Slots playerState = Board.getPackCache();
									if(playerState.modified == true && ( playerState.coords[0] != longg ||  playerState.coords[1] != intt ))
								    {
										playerState.coords[0] = longg;
										playerState.coords[1] = intt;
										Element item = Board.context.activeState.hitTest( longg , intt );
										Element item2 = playerState.items[0];
										int point = GameSprite.packPoint( longg , intt , ( byte ) 0 );
										if ( item != item2 )
									    {
											Board.notifyNodes( item2 , ( byte ) -114 , point , ( byte ) 2 , playerState );
											playerState.items[0] = item;
									    }
										Board.notifyNodes( item, ( byte ) -115 , point , ( byte ) 0 , playerState );
										
								    }
							    }
								continue;
							// Command 11 sends -117 to the tracked element and then forgets it.
							case 11:
							    {
									Slots playerState = Board.getPackCache();
									if ( playerState.modified )
								    {
										
										Board.notifyNodes ( playerState.items[0],  ( byte ) -117, GameSprite.packPoint( longg , intt , ( byte ) 0 ), ( byte ) 0, playerState);
										
										playerState.items[0] = null;
								    }
							    }
								continue;
								
							
						// Commands not listed are dropped.
						default:
				    }
			    }
			// Resets stopRequested, so a stop request ends only the current drain.
			this.stopRequested = false;
			GameSprite.unlock();
			if ( !this.inputBlocked )
			    {
				GameSprite.lock();
				// Forces a repaint when this pass starts at least 500 ms after frameStartTime.
				if (startTime - Board.assets.frameStartTime >= 500) 
					{
						Board.enabled = true;
						Board.markDirty((Element) Board.context.activeState);
					}

				GameScreen2 assets = Board.assets;
				
				int timePassed;

				// While paused, game time stops at pauseTime.
				if (this.pauseTime == -1) 
					{
						timePassed = (int)(System.currentTimeMillis() - this.startTime);
					} 
				else 
					{
						timePassed = (int)(this.pauseTime - this.startTime);
					}
					int time = timePassed;


				GameScreen activeState = Board.context.activeState;

				
				// Milliseconds since the previous frame, measured from the time saved in
				// assets.counter.
				int elapsedSinceLastFrame = timePassed - assets.counter;

				int timerStatus = activeState.tickCount;
				int timerValue = activeState.score;


				// While tickCount is nonzero, score acts as a repeat timer. Integer.MAX_VALUE
				// marks a fresh start and becomes -350, and once the summed frame times exceed
				// 150, event -119 fires and the count restarts at 0. So the first repeat comes
				// after more than 500 ms, and later ones after more than 150 ms each.
				if (timerStatus != 0) 
					{
						if (timerValue == Integer.MAX_VALUE) 
							{
								timerValue = -350;
							} 
							
						else 
							{	
								timerValue += elapsedSinceLastFrame;
								if (timerValue > 150) 
									{
										int n;
										// A zero entry in codes means tickCount itself is sent.
										if (activeState.codes[timerStatus] != 0)  
											{
												n = activeState.codes[timerStatus];
											}
										else 
											{
												n = timerStatus;
											}
										Board.fireEvent(activeState.focus, -119, n, activeState.focus);
										timerValue = 0;
									}

							}
						

					}
				
				activeState.score = timerValue;
				activeState.graphics.advance(timePassed, elapsedSinceLastFrame);
				// Saved so that the next frame's elapsed time is measured from here.
				assets.counter = time;
				
				Board.enabled = true;

				GameSprite.unlock();
				if ( this.destroyed )
					return;
				// Keeps forcing repaints for 2000 ms after the last input.
				if ( startTime - this.lastInputTime < 2000 )
					{
						Board.enabled = true;
						Board.markDirty( ( Element ) Board.context.activeState );
					}
				// Paints synchronously only while enabled and the active screen is locked; errors
				// from serviceRepaints are ignored.
				if ( Board.enabled && Board.context.activeState.locked )
					{
						Board.paused = true;
						Board.assets.repaint();
						try
							{
								Board.assets.serviceRepaints();
							}
						catch ( Exception ex )
					    {
					    }
					}
				GameSprite.lock();
				Vector vector = Board.context.pendingTasks;
				// Runs tasks from the front. A task leaves the queue only when isTypeSix holds
				// after evaluation; otherwise it stays at the front and the loop stops until the
				// next pass.
				while ( !vector.isEmpty() )
					{
						
						Frame frame = ( Frame ) vector.elementAt( 0 );
						Board.evaluateNode( frame );
						if ( !Board.isTypeSix( frame ) )
							break;
						vector.removeElement( frame );
						
					}
				GameSprite.unlock();
			}
			else
			    {
					// While input is blocked, restarts through startGame once the canvas is shown
					// again, and sleeps 100 ms so that idle passes stay slow.
					if ( this.wantsRestart && ( ( Displayable ) Board.assets ).isShown() )
				    {
						this.wantsRestart = false;
						this.startGame();
				    }
					try
				    {
						Thread.sleep( 100 );
				    }
					catch ( Exception ex )
				    {
				    }
				}
			if ( this.destroyed )
				{
					return;
				}
			// Queues the next pass on the UI thread; skipping this call when destroyed is set is
			// what ends the loop.
			Display.getDisplay( this ).callSerially( ( Runnable ) this );
		}
}
