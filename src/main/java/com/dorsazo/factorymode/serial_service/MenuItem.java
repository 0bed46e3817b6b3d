/*
 * Holds the data for one menu row: a position index, a label, a type code, an on or off status and
 * a display value string. The menu screens set these through the constructor and read them back
 * through plain getters and setters.
 */
package com.dorsazo.factorymode.serial_service;

public class MenuItem{
	    private String name;
	    private int index;
		/**
		 * FactoryMenuActivity also passes the type codes 5 and 6.
		 */
		private int type; // 类型  0 热键 ；1文本； 2白平衡； 3上电模式
		private boolean status;//开关或热键状态
		private String val; //对应值
	 
	    /**
	     * Arguments come in the order index, name, type, status, value, and none of them is
	     * checked.
	     */
	    public MenuItem(int index,String name,int type,boolean status,String val) {
	        this.name = name;
	        this.index = index;
	        this.type = type;
	        this.status = status;
	        this.val = val;
	    }
	 
	    public String getMenuName() {
	        return name;
	    }
	 
	    public void setMenuName(String name) {
	        this.name = name;
	    }
	 
	    public int getMenuIndex() {
	        return index;
	    }
	 
	    public void setMenuIndex(int index) {
	        this.index = index;
	    }
	 
	    public int getMenuType() {
	        return type;
	    }
	 
	    public void setMenuType(int type) {
	        this.type = type;
	    }

	public boolean getMenuStatus() {
		return status;
	}

	public void setMenuStatus(boolean status) {
		this.status = status;
	}

	public String getMenuVal() {
		return val;
	}

	public void setMenuVal(String val) {
		this.val = val;
	}

}
