/*
 * Holds one spinner entry: display text, a value, text for the selected state and optional extra
 * data. toString returns spinnerText, so anything that lists entries through toString shows it.
 */
package com.talsafen.promtservicelib;

public class SpinnerData
{
	public String data;
	public String spinnerText;
	public String value;
	public String spinnerTextSelected;
	public SpinnerData(String _spinnerText, String _value, String _spinnerTextSelected)
	{
		spinnerText = _spinnerText;
		value = _value;
		spinnerTextSelected = _spinnerTextSelected;
	}
	public SpinnerData( String _spinnerText, String _value, String _spinnerTextSelected, String _data)
	{
		this(_spinnerText, _value, _spinnerTextSelected);
		data = _data;
	}
	@Override
	public String toString()
	{
		return spinnerText;
	}
}
