package app.pos;

public final class PollTask implements Runnable {
    public final long pollId;
    public final PosPeripheralManager controller;
    public final int mode;
    public PollTask(PosPeripheralManager controller,long pollId,int mode){this.mode=mode;this.controller=controller;this.pollId=pollId;}
    // Mode 0 hands the check to the manager's worker; the worker reconnects only if no newer poll started.
    @Override public void run(){switch(mode){
    // Mode 0 re-posts itself as mode 1 onto the worker.
    case 0:controller.submitTask(new PollTask(controller,pollId,1));break;
    // A newer poll changes generation, so stale polls never reconnect.
    default:if(pollId==controller.generation) controller.reconnectPrinter();break;}}
}
