package com.belralia.pofidik.browser
