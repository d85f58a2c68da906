package spin.off;

import javax.swing.SwingUtilities;

import spin.Invocation;

/**
 * In case this is the event dispatching thread, the starter runs the 
 * evaluation on another thread while the dispatcher keeps dispatching events
 * until it is stopped. Otherwise the evaluation runs directly.
 * 
 */ 
public class OffInvocation extends Invocation
{
    private Starter starter;
    private Dispatcher dispatcher;

    public OffInvocation(Starter starter, Dispatcher dispatcher)
    {
        super(null, null, null);
        this.dispatcher = dispatcher;
        this.starter = starter;
    }

    /**
     * On the event thread, evaluation runs on the starter's thread while dispatcher.start() keeps
     * events flowing until stop(); elsewhere it runs inline.
     */
    protected void spin() throws Throwable
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            starter.start(new Runnable()
            {
                public void run()
                {
                    evaluate();
                    dispatcher.stop();
                }
            });
            // The worker may call stop() first; with the dialog dispatcher that only queues the
            // hide, which runs once the modal loop dispatches events.
            dispatcher.start();
        }
        else
        {
            evaluate();
        }
    }


}
