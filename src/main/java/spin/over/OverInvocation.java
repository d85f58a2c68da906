/*
 * Runs evaluate on the Swing event dispatch thread: directly when already on it, otherwise through
 * invokeAndWait, which blocks the calling thread until evaluation finishes.
 */
package spin.over;

import javax.swing.SwingUtilities;

import spin.Invocation;

/**
 * In case this is not event dispatching thread, evaluate via invokeAndWait()
 */ 
public class OverInvocation extends Invocation
{
    public OverInvocation()
    {
        super(null, null, null);
    }
    
    protected void spin() throws Throwable
    {
        if (SwingUtilities.isEventDispatchThread())
        {   
            evaluate();
        }
        else
        {
            // invokeAndWait wraps an exception thrown by run in an InvocationTargetException,
            // which spin passes on to its caller.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    evaluate();
                }
            });
        }
    }
    
}
