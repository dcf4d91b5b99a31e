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
				case TRANSACTION_isLoggedIn: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isLoggedIn();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_startForeground: {
					data.enforceInterface(DESCRIPTOR);
					this.startForeground();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_logout: {
					data.enforceInterface(DESCRIPTOR);
					this.logout();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_closeServerConnection: {
					data.enforceInterface(DESCRIPTOR);
					this.closeServerConnection();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_enterForeground: {
					data.enforceInterface(DESCRIPTOR);
					this.enterForeground();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendRaw: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.sendRaw(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_shutdown: {
					data.enforceInterface(DESCRIPTOR);
					this.shutdown();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_enterBackground: {
					data.enforceInterface(DESCRIPTOR);
					this.enterBackground();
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
				case TRANSACTION_isUnsubscribed: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isUnsubscribed();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_login: {
					data.enforceInterface(DESCRIPTOR);
					com.ixritec.ralvitra.bean.export.User _arg0;
					if ((0 != data.readInt())) {
						_arg0 = com.ixritec.ralvitra.bean.export.User.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					int _arg1 = data.readInt();
					this.login(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setBackground: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (0 != data.readInt());
					this.setBackground(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_saveLoginAddress: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.saveLoginAddress(_arg0);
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
				case TRANSACTION_savePassword: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.savePassword(_arg0);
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
				case TRANSACTION_putDevicePassword: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					this.putDevicePassword(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_closeDeviceConnection: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.closeDeviceConnection(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setFileLog: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (0 != data.readInt());
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					this.setFileLog(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isConnecting: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isConnecting();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_removeDevicePassword: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.removeDevicePassword(_arg0);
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
			public void startForeground() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startForeground, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void logout() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void closeServerConnection() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_closeServerConnection, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void enterForeground() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_enterForeground, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendRaw(String message) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_sendRaw, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void shutdown() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_shutdown, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void enterBackground() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_enterBackground, _data, _reply, 0);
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
			public boolean isUnsubscribed() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isUnsubscribed, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void login(com.ixritec.ralvitra.bean.export.User user, int mode) throws android.os.RemoteException {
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
					mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setBackground(boolean enabled) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((enabled) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setBackground, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void saveLoginAddress(String address) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(address);
					mRemote.transact(Stub.TRANSACTION_saveLoginAddress, _data, _reply, 0);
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
			public void savePassword(String password) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(password);
					mRemote.transact(Stub.TRANSACTION_savePassword, _data, _reply, 0);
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
			public void putDevicePassword(String did, String passcode) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					_data.writeString(passcode);
					mRemote.transact(Stub.TRANSACTION_putDevicePassword, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void closeDeviceConnection(String did) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					mRemote.transact(Stub.TRANSACTION_closeDeviceConnection, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setFileLog(boolean enable, String path, int level) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((enable) ? (1) : (0)));
					_data.writeString(path);
					_data.writeInt(level);
					mRemote.transact(Stub.TRANSACTION_setFileLog, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isConnecting() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isConnecting, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void removeDevicePassword(String did) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(did);
					mRemote.transact(Stub.TRANSACTION_removeDevicePassword, _data, _reply, 0);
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
		static final int TRANSACTION_isLoggedIn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_startForeground = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_logout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_closeServerConnection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_enterForeground = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_sendRaw = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_shutdown = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_enterBackground = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_queryStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_isUnsubscribed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_setBackground = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_saveLoginAddress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_getUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_savePassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_sendMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_putDevicePassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_closeDeviceConnection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_setFileLog = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_isConnecting = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_removeDevicePassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_setAlias = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
	}

	void registerListener(com.ixritec.ralvitra.service.ICloudCallback listener) throws RemoteException;

	void unregisterListener(com.ixritec.ralvitra.service.ICloudCallback listener) throws RemoteException;

	boolean isLoggedIn() throws RemoteException;

	void startForeground() throws RemoteException;

	void logout() throws RemoteException;

	void closeServerConnection() throws RemoteException;

	void enterForeground() throws RemoteException;

	void sendRaw(String message) throws RemoteException;

	void shutdown() throws RemoteException;

	void enterBackground() throws RemoteException;

	int queryStatus(String did) throws RemoteException;

	boolean isUnsubscribed() throws RemoteException;

	void login(com.ixritec.ralvitra.bean.export.User user, int mode) throws RemoteException;

	void setBackground(boolean enabled) throws RemoteException;

	void saveLoginAddress(String address) throws RemoteException;

	com.ixritec.ralvitra.bean.export.User getUser() throws RemoteException;

	void savePassword(String password) throws RemoteException;

	void sendMessage(String did, String data, int type) throws RemoteException;

	void putDevicePassword(String did, String passcode) throws RemoteException;

	void closeDeviceConnection(String did) throws RemoteException;

	void setFileLog(boolean enable, String path, int level) throws RemoteException;

	boolean isConnecting() throws RemoteException;

	void removeDevicePassword(String did) throws RemoteException;

	void setAlias(String did, String alias) throws RemoteException;

}
