/*
 * Supplies the transparent_mole drawable ID, used to clear a cell.
 */
package slt.lmb;

import com.welsaza.whac_a_mole.R;

public class Hole {
    Integer buca = R.drawable.transparent_mole;
    
    public Integer getHole(){
    	return buca;
    }

}
