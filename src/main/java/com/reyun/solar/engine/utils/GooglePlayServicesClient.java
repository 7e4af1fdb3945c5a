/*
 * Reads the advertising id and its tracking flag from Google Play services over a raw binder,
 * waiting at most a caller-given time. getGooglePlayServicesInfo refuses the main thread, checks
 * that the Play Store package is present and binds the advertising id service. A connection object
 * then hands the binder across threads through a one-slot queue. A small IInterface wrapper sends
 * two parcel transactions, and the answers return as an immutable GooglePlayServicesInfo. On
 * main-thread, missing-package and binder-call failures, it stores IS_SAVE_ADID as true with an
 * empty ADID before throwing.
 */
package com.reyun.solar.engine.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.reyun.solar.engine.utils.store.SPUtils;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通过GooglePlayServices获取广告标识，支持连接超时参数
 */
public class GooglePlayServicesClient {

    private static final class GooglePlayServicesConnection implements ServiceConnection {

        boolean retrieved = false;
        /**
         * One-slot queue: the service callback puts the binder here, and getBinder waits for it on
         * the calling thread.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);
        long timeoutMilliSec;
        public GooglePlayServicesConnection(long timeoutMilliSec){
            this.timeoutMilliSec = timeoutMilliSec;
        }

        public void onServiceConnected(final ComponentName name, final IBinder service){
            try{
                queue.put(service);
            }catch (final InterruptedException ignored){

            }
        }
        public void onServiceDisconnected(final ComponentName name){

        }


        /**
         * Works once per connection; a second call throws IllegalStateException. Returns null if
         * no binder arrives within timeoutMilliSec. A null binder then fails at the first transact
         * call, which lands in the caller's catch block and records the empty id.
         */
        public IBinder getBinder() throws InterruptedException{
            if(this.retrieved){
                throw new IllegalStateException();
            }
            
            this.retrieved = true;
            return this.queue.poll(timeoutMilliSec, TimeUnit.MILLISECONDS);
        }
    }

    private static final class GooglePlayServicesInterface implements IInterface{
        private IBinder binder;

        public GooglePlayServicesInterface(final IBinder binder){
            this.binder = binder;
        }

        public IBinder asBinder(){
            return binder;
        }

        public String getGpsAdid() throws RemoteException{
            String adid = null;

            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try{
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // FIRST_CALL_TRANSACTION asks for the id. readException rethrows any remote error
                // before the string is read.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);

                reply.readException();
                adid = reply.readString();
            }finally{
                reply.recycle();
                data.recycle();
            }

            return adid;
        }

        public Boolean getTrackingEnabled(final boolean paramBoolean) throws RemoteException
        {
            Boolean trackingLimited = null;
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();

            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

                // Writes 1 for true. Transaction FIRST_CALL_TRANSACTION + 1 answers with an int,
                // where nonzero means tracking is limited.
                data.writeInt(paramBoolean ? 1 : 0 );
                binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);

                reply.readException();
                trackingLimited = reply.readInt() != 0;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }

            Boolean trackingEnabled = null;
            // Inverts the reply: an int of 1 gives trackingLimited true and so trackingEnabled
            // false, while 0 gives trackingEnabled true.
            if (trackingLimited != null)
                trackingEnabled = !trackingLimited;

            return trackingEnabled;
        }
    }

    public final static class GooglePlayServicesInfo {

        private final String gpsAdid;
        private final Boolean trackingEnabled;
        GooglePlayServicesInfo(final String gpsAdid, final Boolean trackingEnabled)
        {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid(){ return gpsAdid; }

        public Boolean isTrackingEnabled(){ return trackingEnabled; }
    }


    public static GooglePlayServicesInfo getGooglePlayServicesInfo(final Context context,long timeout)
            throws Exception{
        // getBinder would block this thread for up to the timeout, so main-thread callers get
        // IllegalStateException after the empty id is stored.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            SPUtils.putBoolean(Command.SPKEY.IS_SAVE_ADID, true);
            SPUtils.putString(Command.SPKEY.ADID,"");
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        }

        try
        {
            // getPackageInfo throws when the Play Store package is absent. That case stores the
            // empty id and rethrows the original exception.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        }
        catch (final Exception e)
        {
            //说明： GP 未被安装，或说明此设备不支持GP
            SPUtils.putBoolean(Command.SPKEY.IS_SAVE_ADID, true);
            SPUtils.putString(Command.SPKEY.ADID,"");
            throw e;
        }

        final GooglePlayServicesConnection connection = new GooglePlayServicesConnection(timeout);
        final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        // A refused bind throws IOException without writing preferences and without unbinding.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            throw new IOException("Google Play connection failed");
        }

        // 获取gp服务的binder对象，根据该binder调用相关的服务，获取gpid
        try
        {
            final GooglePlayServicesInterface service  = new GooglePlayServicesInterface(connection.getBinder());
            return new GooglePlayServicesInfo(service.getGpsAdid(), service.getTrackingEnabled(true));
        }
        catch (final Exception e)
        {
            SPUtils.putBoolean(Command.SPKEY.IS_SAVE_ADID, true);
            SPUtils.putString(Command.SPKEY.ADID,"");
            throw e;

        }
        finally
        {
            // Runs on success and on failure alike, releasing the bind made above.
            context.unbindService(connection);
        }
    }
}
