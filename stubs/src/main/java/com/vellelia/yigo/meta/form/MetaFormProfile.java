// Stand-in for the Yigo platform's MetaFormProfile: the entry of a form in the form list.
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaFormProfile extends KeyPairCompositeObject {

	private final MetaForm form;

	public MetaFormProfile(MetaForm form) {
		this.form = form;
		setKey(form.getKey());
		setCaption(form.getCaption());
	}

	public MetaForm getForm() {
		return form;
	}
}
