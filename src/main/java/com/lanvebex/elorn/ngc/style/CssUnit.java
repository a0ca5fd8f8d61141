package com.lanvebex.elorn.ngc.style;

public class CssUnit {

	/**
	 * The leading run of digits, '-' and '.' is the number, and the rest is the unit, "px" if
	 * absent. For example, "12pt" converted to "px" gives 12*96/72 = 16. Zero returns 0 whatever
	 * the unit. If the number fails to parse, -1 is converted.
	 */
	public static float parseValueUnit(String valueDim, String targetUnit) {
		float value = -1;
		String unit = "px";
		int p = valueDim.length();
		for (int i = 0; i < valueDim.length(); i++) {
			char c = valueDim.charAt(i);
			if (c != '-' && c != '.' && (c < '0' || c > '9')) {
				p = i;
				break;
			}
		}
		try {	
			value = Float.parseFloat(valueDim.substring(0, p));
			if (value == 0) {
				return 0;
			}
			if (p < valueDim.length()) {
				unit = valueDim.substring(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convert(value, unit, targetUnit);
	}

	/**
	 * Convert unit to another one.
	 * 
	 * @param value
	 *            input value.
	 * @param sourceUnit
	 *            source unit.
	 * @param targetUnit
	 *            target unit.
	 * @return the value in target unit.
	 */
	public static final float convert(float value, String sourceUnit, String targetUnit) {
		if (targetUnit.equals(sourceUnit)) {
			return value;
		}
		// Conversions assume 96 dpi and a 16px em, and % is taken of 16px.
		float dpi = 96f; // TODO à récupérer
		float em = 16; // TODO à récupérer
		return value * unitToPx(sourceUnit, dpi, em, em) / unitToPx(targetUnit, dpi, em, em);
	}

	/**
	 * Return the amount of px in the unit.
	 * 
	 * @param unit
	 *            input unit.
	 * @param dpi
	 *            dpi
	 * @param em
	 *            em size in px.
	 * @param base100
	 *            100% size in px.
	 * @return the amount of px.
	 */
	private static final float unitToPx(String unit, float dpi, float em, float base100) {
		switch (unit) {
			case "px":
				return 1f;
			case "ex": // x-height of the element's font.
				return em / 2;
			case "em": // font-size
				return em;
			case "%":
				return base100 / 100;
			case "in": // dpi pixels per inch.
				return dpi;
			case "cm": // 2.54cm per inch
				return dpi / 2.54f;
			case "mm": // 25.4mm per inch.
				return dpi / 25.4f;
			case "pt": // 1/72th of an inch.
				return dpi / 72;
			case "pc": // 12 points.
				return (dpi / 72) * 12;
		}
		// An unknown unit counts as 1px.
		return 1f;
	}

}
