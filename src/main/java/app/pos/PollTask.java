package app.pos;

public final class PollTask implements Runnable {
    public final long generation;
    public final PosPeripheralManager controller;
    public final int mode;
    public PollTask(PosPeripheralManager controller,long generation,int mode){this.mode=mode;this.controller=controller;this.generation=generation;}
    // Mode 0 hands the check to the manager's worker; the worker reconnects only if no newer poll started.
    @Override public void run(){switch(mode){
    // Mode 0 re-posts itself as mode 1 onto the worker.
    case 0:controller.submitTask(new PollTask(controller,generation,1));break;
    // A newer poll changes generation, so stale polls never reconnect.
    default:if(generation==controller.generation) controller.reconnectPrinter();break;}}
}
