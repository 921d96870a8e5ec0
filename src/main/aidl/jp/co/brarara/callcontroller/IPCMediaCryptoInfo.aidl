package jp.co.brarara.callcontroller;

parcelable IPCMediaCryptoInfo;
