package com.example.dalnetec.data.survey

/** VisualTopo display `<Configuration>` block. */
val TROX_CONFIGURATION_BLOCK: String = """<Configuration>
	<Application Position="2,3,-1,-1,-1,-1,0,120,1025,675">
		<Toolbar>1</Toolbar>
		<Statusbar>1</Statusbar>
		<Commentaires>1</Commentaires>
	</Application>
	<Calcul Position="0,1,-1,-1,-11,-45,0,0,885,261">
		<Entree0>1</Entree0>
		<Bissectrices>1</Bissectrices>
		<Perpendiculaires>0</Perpendiculaires>
		<Hauteurs>1</Hauteurs>
		<Boucles>0</Boucles>
		<Controles>1</Controles>
		<Nord>2</Nord>
		<Commentaires>0</Commentaires>
		<Calcul>1</Calcul>
		<Active>0</Active>
	</Calcul>
</Configuration>"""
