// Stand-in for the Yigo platform's DTSDataProvider: the source kind of a data transfer (here: a JSON string).
package com.vellelia.yes.dts.data;

public class DTSDataProvider {
}
