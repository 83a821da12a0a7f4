/*
 * Posts one fixed scanner-box status message to the sink, picked by mode: 0 connected, 1
 * disconnected, 2 Bluetooth permission off, otherwise connection failed. Each message is dropped
 * when requestId no longer equals controller.sessionId.
 */
package app.pos;

public final class ScannerStatusTask implements Runnable {
    public final PosPeripheralManager controller;
    public final int requestId;
    public final MultiConsumer sink;
    public final int mode;
    public ScannerStatusTask(PosPeripheralManager controller, int requestId, MultiConsumer sink, int mode){this.mode=mode;this.controller=controller;this.requestId=requestId;this.sink=sink;}
    // Reports the scanner box state only while the session that started it is still active.
    @Override public void run(){switch(mode){
    // Any mode above 2 falls through to the connection failed message.
    case 0:if(requestId==controller.sessionId) sink.accept("扫码盒子已连接 · 等待顾客付款码");break;case 1:if(requestId==controller.sessionId) sink.accept("扫码盒子已断开，可使用内置摄像头");break;case 2:if(requestId==controller.sessionId) sink.accept("蓝牙权限未开启，可使用内置摄像头");break;default:if(requestId==controller.sessionId) sink.accept("扫码盒子连接失败，请使用内置摄像头");break;}}
}
