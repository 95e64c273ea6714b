/*
 * Singleton that the loaded dispatchers call back through. For the activity-launch type it takes
 * the Intent stored under "intent" in the bundle, points it at SDKActivity in a new task and
 * starts it.
 */
package cn.uc.paysdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.paysdk.face.listener.CallbackListener;

public class SdkListener implements CallbackListener<Bundle ,Bundle>{

    private static SdkListener instance = null;
    private Context context = null;

    public static SdkListener getSdkListener(){
        if(instance == null){
            instance = new SdkListener();
        }
        return instance;
    }

    @Override
    public Bundle callback(int type, Bundle bundle) {
        Bundle result = new Bundle();
        switch (type){
            case SdkCallbackType.LISTENER_CALLSDKACTIVITY:
                Intent intent = bundle.getParcelable("intent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, SDKActivity.class);
                context.startActivity(intent);
                break;
        }
        return result;
    }

    /**
     * Must run before any launch callback, since callback starts activities from this context. It
     * returns the static instance rather than this, so chaining holds only on the object from
     * getSdkListener.
     */
    public SdkListener init(Context context){
        this.context = context;
        return instance;
    }
}
