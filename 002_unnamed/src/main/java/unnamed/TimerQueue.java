package unnamed;

/**
 * Single-threaded timer list kept sorted by expireTime; only sleep is synchronized, so insert and
 * remove must run on the loop thread.
 */
public final class TimerQueue
{
    private ObjectVector pendingTasks;
        
    private Object lock;
    private TimedEntry head;   /* head of queue of timer tasks */
    
    private volatile boolean signaled;
    private volatile boolean stopped;
    
    public TimerQueue()
    {
    	lock = new Object();
    	pendingTasks = new ObjectVector();
    }

    // get next due time (head of queue timestamp), returns Long.MAX_VALUE if queue empty.
    public final long getNextDueTime()
    {
        if (head != null)
            return head.expireTime;

        return Long.MAX_VALUE;
    }

    // run due timers and pending tasks, then sleep until the next due time or the timeout
    public final void runUntil(long timeout)
    {
        final long nextScheduled = runDue();

        // Pending tasks run on every pass and are never removed here.
        if (!pendingTasks.isEmpty())
            runAll(pendingTasks);
        
        long current = System.currentTimeMillis();
        long nextDueTime = Math.min(nextScheduled, timeout);
        
        // sleep for whatever we have left of the time budget
        long sleepFor; 
        
        // Does not sleep once stopped, or when the next deadline has already passed.
        if ((sleepFor = nextDueTime - current) > 0 && !stopped)
        	sleep(sleepFor);   	
    }

    private void sleep(final long time)
    {
        synchronized (lock) 
        {
        	// A signal that arrived before sleep consumes the wait instead of being lost.
        	if (signaled)
            {
                signaled = false;
                return; 
            }
                
            try 
            { 
            	lock.wait(time); 
            }
            catch (InterruptedException ie)
            {
            }
            
            signaled = false;
		}
    }

    private void runAll(ObjectVector list)
    {
        int count = list.count;

        for (int i = 0; i < count; i++)
            ((Runnable) list.get(i)).run();
    }

    // insert entry into sorted queue
    public final void insert(TimedEntry entry)
    {
        // check task is valid
        if (!entry.valid)
            return;

        // queue is empty, add
        if (head == null)
        {
            head = entry;
            head.queue = this;

            return;
        }

        final long expires = entry.expireTime;
        TimedEntry current;
        TimedEntry previous = null;

        // find position in queue and insert this entry
        for (current = head; current != null && current.expireTime < expires; current = current.next)
            previous = current;
        

        if (previous != null)
        {
            entry.next = current;
            previous.next = entry;
        }
        else
        {
            entry.next = head;
            head = entry;
        }

        entry.queue = this;
    }

    // remove entry from sorted list
    public final void remove(TimedEntry entry)
    {
        if (this.head == entry)
        {
            head = head.next;

            entry.next = null;
            entry.queue = null;

            return;
        }

        TimedEntry current = null;
        TimedEntry previous = null;
        
        boolean found = false;

        // search pending task list for task to remove
        for (current = head; current != null; previous = current, current = current.next)
            if (current == entry)
            {
                found = true;
                break;
            }

        if (!found)
            return;

        // remove
        if (previous != null)
            previous.next = entry.next;
        else
            head = entry.next;

        entry.next = null;
        entry.queue = null;
    }

    private long runDue()
    {

        if (head == null)
            return Long.MAX_VALUE;

        long timeDue;
        final long currentTime = System.currentTimeMillis();

        // go through task list and run all entries up to the current time
        for (timeDue = head.expireTime; timeDue <= currentTime; timeDue = (head != null) ? head.expireTime : Long.MAX_VALUE)
        {
            final TimedEntry job = head;
            final FrameListener listener = job.callback;
            
            // period and valid are read before the callback, which may change them.
            boolean periodic = (job.period > 0L);
            boolean valid = job.valid;

            // The entry is unlinked before its callback runs, so the callback can reinsert it or
            // remove it safely.
            remove(job);

            try
            {
                // invoke callback, if still valid
                if (valid)
                    listener.onFrame(job, currentTime);
            }

            catch (Throwable e)
            {
                // ignore
            }

            if (periodic && valid)
            {
                long refreshPeriod = job.period;
                long recurrence;

                // calculate next scheduled occurrence
                if (job.repeating)
                    recurrence = currentTime + Math.max(refreshPeriod - (currentTime - timeDue), 0L);
                else
                    recurrence = currentTime + refreshPeriod;

                // Forces the next run to be at least 1 ms ahead, which stops a period of zero or
                // less from looping forever.
                if (recurrence <= currentTime)
                    recurrence = currentTime + 1L;

                job.expireTime = recurrence;
                
                // re-insert into sorted queue
                insert(job);
            }
        }

        // This is the first due time still in the future, or Long.MAX_VALUE when the queue is
        // empty.
        return timeDue;
    }
}
