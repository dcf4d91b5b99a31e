package com.ixritec.ralvitra.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICloudCallback extends IInterface {

	public abstract static class Stub extends android.os.Binder implements com.ixritec.ralvitra.service.ICloudCallback {

		private static final String DESCRIPTOR = "com.ixritec.ralvitra.service.ICloudCallback";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICloudCallback interface,
		 * generating a proxy if needed.
		 */
		public static com.ixritec.ralvitra.service.ICloudCallback asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.ixritec.ralvitra.service.ICloudCallback))) {
				return ((com.ixritec.ralvitra.service.ICloudCallback) iin);
			}
			return new com.ixritec.ralvitra.service.ICloudCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_notifyKickout: {
					data.enforceInterface(DESCRIPTOR);
					this.notifyKickout(data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_notifyMessage: {
					data.enforceInterface(DESCRIPTOR);
					android.os.Message _arg0;
					if ((0 != data.readInt())) {
						_arg0 = android.os.Message.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.notifyMessage(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_notifyEvent: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					String _arg1;
					_arg1 = data.readString();
					this.notifyEvent(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.ixritec.ralvitra.service.ICloudCallback {

			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void notifyKickout(String dsid) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dsid);
					mRemote.transact(Stub.TRANSACTION_notifyKickout, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void notifyMessage(android.os.Message msg) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((msg != null)) {
						_data.writeInt(1);
						msg.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_notifyMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void notifyEvent(int what, String content) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(what);
					_data.writeString(content);
					mRemote.transact(Stub.TRANSACTION_notifyEvent, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		static final int TRANSACTION_notifyKickout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_notifyMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_notifyEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}

	void notifyEvent(int what, String desc) throws RemoteException;

	void notifyMessage(android.os.Message msg) throws RemoteException;

	void notifyKickout(String msg) throws RemoteException;

}
