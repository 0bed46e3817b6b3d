// Stand-in for the vendor SDK class com.droidlogic.app.tv.ChannelInfo. The app uses the type only
// (MainActivity, MyDemoActivity log what TvDataBaseManager.getChannelInfo returns).
package com.droidlogic.app.tv;

public class ChannelInfo {
}
