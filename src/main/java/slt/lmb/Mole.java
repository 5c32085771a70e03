/*
 * Supplies drawable IDs: getTalpa and getMartello both return R.drawable.mole, and getFarfalla
 * returns R.drawable.farfalla.
 */
package slt.lmb;

import com.welsaza.whac_a_mole.R;

public class Mole {
	private Integer talpa = R.drawable.mole;
	private Integer farfalla = R.drawable.farfalla;
	private Integer martello = R.drawable.mole;
	
	public Integer getTalpa() {
		return talpa;
	}
	
	public Integer getFarfalla() {
		return farfalla;
	}
	
	public Integer getMartello() {
		return martello;
	};
}
