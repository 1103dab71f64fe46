/*
 * A button that requests an SMS code and then counts down before it can be pressed again. sendSms
 * disables the button and calls the API. On success a Timer posts message 1 each second to a
 * main-looper Handler, which shows and decrements remainSeconds; at zero it stops the timer, calls
 * the listener and restores the button. On failure the button is re-enabled at once, the reason is
 * toasted and the listener is called.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import cn.m4399.operate.control.accountcenter.SmsApi;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 发送短信的按钮组件
 */
public class SendSmsButton extends Button {

	private Context mContext;
	
	//发送短信按钮的总秒数
	private final int totalSeconds = 60;
	//剩余秒数
	private int remainSeconds = totalSeconds;
	
	//定时器相关代码块
	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * The TimerTask runs on the Timer's own thread. This main-looper handler moves each tick onto
	 * the main thread, where views may be changed.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) { 
        public void handleMessage(Message msg) {
            switch (msg.what) { 
                case 1:
                	// Trace: remainSeconds is reset to 60 and the first tick comes at delay 0, so
                	// the counts 60 down to 1 are shown. The 61st tick, about 60 seconds in, finds
                	// 0 and restores the button.
                	if(remainSeconds > 0){
                		setEnabled(false);
                		//发送短信的时候， 文字显示为（倒数计时）， 且禁用
						setText(String.format("重新获取(%s)",remainSeconds));
						setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_bind_hint")));
						remainSeconds--;
                	}
                	else{
                		stopTimer();
                		callback.onCountdownEnd();

                		setEnabled(true);
                		//恢复按钮为未发送短信时的状态
                		setText("发送短信");
                		setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_bind_label_gray")));
                	}
                  break;  
            }  
        }  
    };
    
    
    //倒计时结束后的回调接口
    private OnCountdownEndListener callback;
    public interface OnCountdownEndListener{
		void onCountdownEnd();
	}
    
    
	

	public SendSmsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	
	/**
	 * 发送短信验证码
	 * @param api 提交请求的接口对像
	 * @param phone 手机号
	 * @param type 短信类型
	 * @param listener 倒计时结束后的回调
	 */
	public void sendSms(SmsApi api, String phone, String type, OnCountdownEndListener listener){
		//点击后立即禁用
		setEnabled(false);
		
		// The listener must not be null, because both a failed request and the end of the
		// countdown call it without a check.
		this.callback = listener;
		//提交发送短信请求
		api.requestSmsCode(phone, type, new SmsApi.SmsCallback() {
			@Override
			public void onResult(boolean success, String reason) {
				if(mContext == null) return;

				if (success) {
					mTimer = new Timer();
				    mTask = new TimerTask() {  
				        public void run() {  
				            //每秒发送一次更新界面的事件
				            Message message = new Message();  
				            message.what = 1;  
				            handler.sendMessage(message);  
				        }  
				    };
				    //重置剩余时间
				    remainSeconds = totalSeconds;
				    //启动定时器
				    mTimer.schedule(mTask, 0, 1000);
				} else {
					//发送短信失败的时候， 先停止定时器、 再去除禁用状态、 再弹出提示
					stopTimer();
					setEnabled(true);
					ToastUtil.showToast(mContext, reason);
					//失败后回调接口
					callback.onCountdownEnd();
	           }
			}
		});
	}
	
	/**
	 * 停止倒计时器
	 */
	public void stopTimer() {
		if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel(); // 将原任务从队列中移除
            mTimer = null;
        }
	}

}
