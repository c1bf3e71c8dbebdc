/*
 * Plain holder for a stock trading account's session and client fields; copy overwrites every
 * field from another account except Source, which keeps its own value, initially "6".
 */
package com.obriNia.android.datatype;

public class StockAccount {
	public String Session;
	public String ClientCode;
	public String ClientName;
	public String AccountType;
	public String Source = "6";
	public String Password;

	/**
	 * 拷贝另一个股票帐户对象的内容
	 * @param another
	 */
	public void copy(StockAccount another){
		this.Session = another.Session;
		this.ClientCode = another.ClientCode;
		this.ClientName = another.ClientName;
		this.AccountType = another.AccountType;
		this.Password = another.Password;
	}
}
