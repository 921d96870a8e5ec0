package jp.co.brarara.callcontroller;

// Declaration only, for the imports of the other .aidl files: IPCMediaListener.java is written by hand.
// The build runs aidl only on files with a line starting with "interface", so this one is never generated.
/* declared */ interface IPCMediaListener {}
