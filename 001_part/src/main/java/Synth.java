/**
 * Samples a keyframe track described by wave at a given time, writes the values into samples and
 * reports them to target through onToggle. onRange wraps the time into the track period, then
 * interpolates between keyframes according to the mode in wave[5]. target hears false once on the
 * first call, and true on the first call and whenever the first four samples differ from the copy
 * kept in samples[8..11].
 */
public final class Synth 
		extends Listener
{
	public int phase;
	public short[] wave;
	
	public byte channel;
	public byte mode;
	public byte ended;
	public byte started;
	public Listener target;
	public int[] samples ;
	
    /**
     * Both channel cases allocate twelve samples: slots from 0 hold the current values, and slots
     * 8 to 11 hold the last reported ones.
     */
    public Synth ( int channel )
        {
			this.channel = ( byte ) channel;
			if( channel != 1 )
				{
					this.samples = new int[12];
					return;
				}
			this.samples = new int[12];
			return;
			
		}

	// Interpolates the current keyframe values into samples and notifies the
	// target when they have changed.
    public final void onRange(int min, int max) {
		int[] cache;
		int[] inputs;
		short[] cfg;
		int period;
		int rem;
		int i;
		int k;
		int count;
		int low;
		int high;
		int slotLow;
		int slotHigh;
		int span;
		int half;
		int sum;
		long w;
		long g;

		if (this.target == null) return;

		cfg = this.wave;
		cache = this.samples;
		rem = min;
		
		count = cfg[1]; 

		// Track length in time units; zero means min is used without wrapping.
		period = cfg[6] << cfg[4];
		inputs = Board.bestScores;

		if (period != 0) 
			{
				// Wraps min into [0, period): with period 1000, min -250 gives 750.
				rem = min % period;
				if (rem < 0) rem += period;
			}

		k = GameSprite.findKeyframe(rem, cfg);

		// Board.bestScores serves as scratch, with keyframe k at offset 0 and k + 1 at offset 4.
		Board.loadKeyframe(k, inputs, 0, cfg);

		interpolate:
			{
				if ( cfg[5] == 1 ) 
					{
						Board.loadKeyframe(k + 1, inputs, 4, cfg); 
						// Mode 1 uses the 16.16 factor when wave[2] exceeds 2; otherwise it
						// interpolates directly from the two keyframe times.
						if (cfg[2] > 2) 
							{
								g = Board.interpolationFactor(rem, k, k + 1, cfg);
								for( i = 0; i < count; i++ ) 
									{
										cache[i] = (int)(inputs[i] * (0x10000L - g) + (long) inputs[4 + i] * g >> 16);
									}
								break interpolate;
							} 
						slotLow = GameSprite.keyframeIndex(k, cfg);
						slotHigh = GameSprite.keyframeIndex(k + 1, cfg);
						low  = cfg[8 + slotLow] << cfg[4];
						high = cfg[8 + slotHigh] << cfg[4];
						// When the next keyframe wraps past the end of the period, its time, and a
						// time lying before it, move up one period so that span stays positive.
						if (slotLow > slotHigh) 
							{
								if (rem < high) 
						            {
										rem += period;
						            }
								high += period;
					        }
						span = high - low;
						if (span != 0) 
							{
								// Adds half the span before dividing, to round to nearest: times 0
								// and 100, rem 30 and values 10 and 20 give (700 + 600 + 50) / 100
								// = 13. The results go back into inputs and reach samples through
								// the copy loop below.
								half = span >> 1;
								if (half < 0) half = -half;
								for (i = 0; i < count; i++) 
									{
										sum = (high - rem) * inputs[i] + (rem - low) * inputs[4 + i];
										inputs[i] = (sum + (sum < 0 ? -half : half)) / span;
							         }
						    }
					} 
				else if (cfg[5] == 5) 
					{ 
		                Board.loadKeyframe(k + 1, inputs , 4, cfg);
		                g = Board.interpolationFactor(rem , k, k + 1, cfg);
		                for (i = 0 ; i < count ; i++)
		                	{
		                		// Eases in by weighting the end with g squared, shifted back to 16.16.
		                		w = g * g >> 16;
			                	cache[i] = (int)(inputs[i] * (0x10000L - w) + inputs[4 + i] * w >> 16);
				            }
		                break interpolate;
				    } 
				else if (cfg[5] == 6) 
					{
						Board.loadKeyframe(k + 1, inputs, 4, cfg);
						g = Board.interpolationFactor(rem, k, k + 1, cfg);
						for( i = 0; i < count; i++) 
							{
								// Eases out by weighting the start with (1 - g) squared, shifted back to 16.16.
								w = (0x10000L - g) * (0x10000L - g) >> 16;
								cache[i] = (int)(inputs [i] * w + inputs [4 + i] * (0x10000L - w) >> 16);
							}
						break interpolate;
					} 
				// Other modes, and the mode 1 path that does not break, copy the loaded values as
				// they are.
				for( i = 0; i < count; ++i ) 
					{
						cache[i] = inputs[i];
					}
			}

		if (this.target == null) return;
				
				// The false notification is sent only once.
				if (this.ended == 0 ) 
					{
						this.target.onToggle(this.phase, false, this);
										this.ended = 1;
					}

				boolean changed = true;
				if (this.started != 0) 
					{
						changed = false;

						// Only the first four samples are compared with their saved copies.
						for( i = 4; --i >= 0; ) 
							{
								if (this.samples[8 + i] != this.samples[0 + i]) 
									{
										changed = true;
										break;
									}
							}

					}
					
				if (changed) 
					{
						this.target.onToggle(this.phase, true, this);
																											
						for (i = 4; --i >= 0;)	this.samples[8 + i]=this.samples[0 + i];
						this.started = 1;
					}

	}
	
}
