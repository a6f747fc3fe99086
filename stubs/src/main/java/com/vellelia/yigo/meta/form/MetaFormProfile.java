// Stand-in for the Yigo platform's MetaFormProfile: the entry of a form in the form list.
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaFormProfile extends KeyPairCompositeObject {

	public MetaFormProfile(MetaForm form) {
		setKey(form.getKey());
		setCaption(form.getCaption());
	}
}
