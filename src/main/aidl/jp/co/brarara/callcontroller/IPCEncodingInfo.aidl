package jp.co.brarara.callcontroller;

parcelable IPCEncodingInfo;
