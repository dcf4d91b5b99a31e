package com.ixritec.ralvitra.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 云端数据服务(CloudService)的接口，RalvitraServiceClient 绑定服务后经它调用服务进程
 */
public interface ICloudService extends IInterface {

	public abstract static class Stub extends android.os.Binder implements com.ixritec.ralvitra.service.ICloudService {

		private static final String DESCRIPTOR = "com.ixritec.ralvitra.service.ICloudService";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICloudService interface,
		 * generating a proxy if needed.
		 */
		public static com.ixritec.ralvitra.service.ICloudService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.ixritec.ralvitra.service.ICloudService))) {
				return ((com.ixritec.ralvitra.service.ICloudService) iin);
			}
			return new com.ixritec.ralvitra.service.ICloudService.Stub.Proxy(obj);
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
				case TRANSACTION_registerListener: {
					data.enforceInterface(DESCRIPTOR);
					com.ixritec.ralvitra.service.ICloudCallback _arg0 = com.ixritec.ralvitra.service.ICloudCallback.Stub.asInterface(data.readStrongBinder());
					this.registerListener(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterListener: {
					data.enforceInterface(DESCRIPTOR);
					com.ixritec.ralvitra.service.ICloudCallback _arg0 = com.ixritec.ralvitra.service.ICloudCallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterListener(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isConnected: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isConnected();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_release: {
					data.enforceInterface(DESCRIPTOR);
					this.release();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					this.start();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_connect: {
					data.enforceInterface(DESCRIPTOR);
					this.connect();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_refresh: {
					data.enforceInterface(DESCRIPTOR);
					this.refresh();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setToken: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.setToken(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_flush: {
					data.enforceInterface(DESCRIPTOR);
					this.flush();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_reset: {
					data.enforceInterface(DESCRIPTOR);
					this.reset();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_queryStatus: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					int _result = this.queryStatus(_arg0);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_isRunning: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isRunning();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_updateUser: {
					data.enforceInterface(DESCRIPTOR);
					com.ixritec.ralvitra.bean.export.User _arg0;
					if ((0 != data.readInt())) {
						_arg0 = com.ixritec.ralvitra.bean.export.User.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					int _arg1 = data.readInt();
					this.updateUser(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setEnabled: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (0 != data.readInt());
					this.setEnabled(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_addTag: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.addTag(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getUser: {
					data.enforceInterface(DESCRIPTOR);
					com.ixritec.ralvitra.bean.export.User _result = this.getUser();
					reply.writeNoException();
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_removeTag: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.removeTag(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendMessage: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					this.sendMessage(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_bindDevice: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					this.bindDevice(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setRegion: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.setRegion(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendCommand: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (0 != data.readInt());
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					this.sendCommand(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isLoggedIn: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isLoggedIn();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_unbindDevice: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.unbindDevice(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setAlias: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					this.setAlias(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.ixritec.ralvitra.service.ICloudService {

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
			public void registerListener(com.ixritec.ralvitra.service.ICloudCallback listener) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((((listener) != null)) ? (listener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterListener(com.ixritec.ralvitra.service.ICloudCallback listener) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((((listener) != null)) ? (listener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isConnected() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void release() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void start() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void connect() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void refresh() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_refresh, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setToken(String token) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(token);
					mRemote.transact(Stub.TRANSACTION_setToken, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void flush() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_flush, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void reset() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_reset, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int queryStatus(String did) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					mRemote.transact(Stub.TRANSACTION_queryStatus, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isRunning() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void updateUser(com.ixritec.ralvitra.bean.export.User user, int mode) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((user != null)) {
						_data.writeInt(1);
						user.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(mode);
					mRemote.transact(Stub.TRANSACTION_updateUser, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setEnabled(boolean enabled) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((enabled) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setEnabled, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void addTag(String tag) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(tag);
					mRemote.transact(Stub.TRANSACTION_addTag, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public com.ixritec.ralvitra.bean.export.User getUser() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				com.ixritec.ralvitra.bean.export.User _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUser, _data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = com.ixritec.ralvitra.bean.export.User.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void removeTag(String tag) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(tag);
					mRemote.transact(Stub.TRANSACTION_removeTag, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendMessage(String did, String data, int type) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					_data.writeString(data);
					_data.writeInt(type);
					mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindDevice(String did, String passcode) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					_data.writeString(passcode);
					mRemote.transact(Stub.TRANSACTION_bindDevice, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setRegion(String did) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					mRemote.transact(Stub.TRANSACTION_setRegion, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendCommand(boolean enable, String path, int level) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((enable) ? (1) : (0)));
					_data.writeString(path);
					_data.writeInt(level);
					mRemote.transact(Stub.TRANSACTION_sendCommand, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isLoggedIn() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isLoggedIn, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void unbindDevice(String did) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					mRemote.transact(Stub.TRANSACTION_unbindDevice, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setAlias(String did, String alias) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					_data.writeString(alias);
					mRemote.transact(Stub.TRANSACTION_setAlias, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_registerListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isConnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_release = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_connect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_refresh = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_flush = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_reset = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_queryStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_isRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_updateUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_setEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_addTag = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_getUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_removeTag = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_sendMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_bindDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_setRegion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_sendCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_isLoggedIn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_unbindDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_setAlias = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
	}

	void registerListener(com.ixritec.ralvitra.service.ICloudCallback listener) throws RemoteException;

	void unregisterListener(com.ixritec.ralvitra.service.ICloudCallback listener) throws RemoteException;

	boolean isConnected() throws RemoteException;

	void release() throws RemoteException;

	void start() throws RemoteException;

	void connect() throws RemoteException;

	void refresh() throws RemoteException;

	void setToken(String token) throws RemoteException;

	void flush() throws RemoteException;

	void reset() throws RemoteException;

	int queryStatus(String did) throws RemoteException;

	boolean isRunning() throws RemoteException;

	void updateUser(com.ixritec.ralvitra.bean.export.User user, int mode) throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;

	void addTag(String tag) throws RemoteException;

	com.ixritec.ralvitra.bean.export.User getUser() throws RemoteException;

	void removeTag(String tag) throws RemoteException;

	void sendMessage(String did, String data, int type) throws RemoteException;

	void bindDevice(String did, String passcode) throws RemoteException;

	void setRegion(String did) throws RemoteException;

	void sendCommand(boolean enable, String path, int level) throws RemoteException;

	boolean isLoggedIn() throws RemoteException;

	void unbindDevice(String did) throws RemoteException;

	void setAlias(String did, String alias) throws RemoteException;

}
